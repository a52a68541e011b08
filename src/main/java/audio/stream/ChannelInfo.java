/*
 * Holds per-channel mapping tables at fixed capacities: 256 submap and coupling entries, and 16
 * per-submap entries. release() nulls every array, so the object must not be used afterwards.
 */
package audio.stream;

public final class ChannelInfo {

  public int[] channelSubmaps = new int[256];
  public int[] submapTimes = new int[16];
  public int[] submapFloors = new int[16];
  public int[] submapResidues = new int[16];
  public int submaps;
  public int couplingSteps;

  public int[] couplingMagnitudes = new int[256];
  public int[] couplingAngles = new int[256];

  public final void release() {
    channelSubmaps = null;
    submapTimes = null;
    submapFloors = null;
    submapResidues = null;
    couplingMagnitudes = null;
    couplingAngles = null;
  }

}
