package audio.stream;

public final class ChannelInfo {

  public int[] symbols = new int[256];
  public int[] lengths1 = new int[16];
  public int[] lengths2 = new int[16];
  public int[] lengths3 = new int[16];
  public int count;
  public int maxLength;

  public int[] codes = new int[256];
  public int[] values = new int[256];

  public final void release() {
    symbols = null;
    lengths1 = null;
    lengths2 = null;
    lengths3 = null;
    codes = null;
    values = null;
  }

}
