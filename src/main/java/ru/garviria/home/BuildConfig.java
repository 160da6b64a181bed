package ru.garviria.home;

/** Build flags, as Android's debug builds generate them. */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
