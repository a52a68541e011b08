package audio.stream;

import java.net.URL;

/**
 * Creates Race instances.
 * 
 */
public final class RaceFactory 
{
  /**
   * Creates a new instance of Race
   *
   * @param name     Name of the pipeline's scheduler.
   * @param context  An application specific context this pipeline.
   * @param streams  Stream locations for this pipeline.
   */
  public static Race create(String name, Context context, URL[] streams)
  {
    // Each call builds a new Race; nothing is cached or shared between calls.
    return new Race(name, context, streams);
  }

}
