/*
 * Two constants naming a weight platform, BLUETOOTH or ZQEB, with no fields or methods.
 */
package cc.dormerex.lib_weight.model;

public enum WeightPlatform {
  BLUETOOTH,
  ZQEB
}
