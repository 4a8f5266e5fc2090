package de.calvania.specialpro;

/**
 * Автоматически генерируемый класс. Не изменяется.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.calvania.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eco";
  public static final int VERSION_CODE = 93;
  public static final String VERSION_NAME = "1.28.1";
}
