package audio.stream;

/**
 * Adds no methods to Producer and only marks a producer type.
 */
public interface ReadableProducer extends Producer
{
  //No methods.
}
