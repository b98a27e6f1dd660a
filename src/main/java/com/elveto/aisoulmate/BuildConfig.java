package com.elveto.aisoulmate;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elveto.aisoulmate";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 217;
    public static final String VERSION_NAME = "V1.34";

    public static final String API_BASE_URL = "https://app.backend.example";
}
