package app.coroutine;

import app.enums.EnumEntries;
import app.enums.EnumEntriesKt;

/**
 * Enum states used as suspension markers.
 */
public enum CoroutineState {
  COROUTINE_SUSPENDED,
  UNDECIDED,
  RESUMED;

  private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
