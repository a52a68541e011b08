/*
 * Wraps one CacheRegistry fixed at construction and returns it through getResource.
 */
package audio.stream;

public final class ResourceHolder {

  public final CacheRegistry resource;

  public ResourceHolder(final CacheRegistry resource) {
    this.resource = resource;
  }

  public final CacheRegistry getResource() {
    return resource;
  }
}
