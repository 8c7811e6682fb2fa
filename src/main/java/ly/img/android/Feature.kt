/*
 * Lists the values AbstractToolPanel.feature() can return; TRIM is the only one.
 */
package ly.img.android

/** The editor features that a tool panel belongs to. */
enum class Feature {
  TRIM
}
