/*
 * Supplies a string on demand; DnsConfigHelper.init reads the app key through it once.
 */
package app.httpdns;

public interface StringProvider {
   String get();
}
