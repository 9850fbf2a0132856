// Stand-in for Icepick's Bundler: a custom way to keep a field in a Bundle.
package icepick;

public interface Bundler<T> {
}
