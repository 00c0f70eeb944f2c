package app.coroutine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Enum states used as suspension markers.
 */
public enum CoroutineState {
  COROUTINE_SUSPENDED,
  UNDECIDED,
  RESUMED;

  private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
