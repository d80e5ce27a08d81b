package com.zenvenix;

/**
* A
* <b>PersistentTypeSummary</b> holds the names of persistent classes
* together with the names of the library summaries it includes.
*/
public class PersistentTypeSummary {

  /**
   * Constructs a new PersistentTypeSummary, relates a set of classes to a set of included library summaries
   * @param persistentClasses an array of the fully qualified persistent class names included in the summary
   * @param includedLibrarySummaries an array of the summaries included in this summary
   */
  public PersistentTypeSummary (String[] persistentClasses, String[] includedLibrarySummaries) {
    // Both arrays are stored as given, not copied, and may be null. The getters return these same
    // arrays, so changes made through one caller show in the other.
    classes = persistentClasses;
    summaries = includedLibrarySummaries;
  }

  /**
   * Gets the array of fully qualified class names included in the summary
   * @return the array of class names
   */
  public String[] getPersistentClasses() {
    return classes;
  }

  /**
   * Gets the array of library names included in this library summary
   * @return the array of included library names
   */
  public String[] getIncludedLibrarySummaries() {
    return summaries;
  }

  private String[] classes;
  private String[] summaries;
}
