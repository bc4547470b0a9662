package garnotro;

/** Told by a <code>CMWindow</code> when the user applied, saved or closed. */
public interface CMListener {

  /**
   * The properties were changed (or saved) by the user.
   *
   * @param windowClosed true if the window was closed
   */
  void updateConfiguration(boolean windowClosed);

  /** The user saved the properties in another file, which is now the current one. */
  void updateFileNameAfterUserSavedAs(String fileName);
}
