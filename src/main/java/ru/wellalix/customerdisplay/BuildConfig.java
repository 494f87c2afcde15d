package ru.wellalix.customerdisplay;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.wellalix.customerdisplay";
    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "1.0.6";
    public static final int VERSION_CODE = 1168;
}
