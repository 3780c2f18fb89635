package com.melnorel.tv;

/**
 * Constantes dependentes do build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melnorel.tv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 173;
    public static final String VERSION_NAME = "1.5.8.54";
    public static final boolean LFX_DIRECT_APK = true;
    public static final String LFX_LICENSE_URL = "${lfx.license.url}";
    public static final String LFX_LICENSE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0MYHECAXGZDK9DLLJQSqUPHGCW0ESfzhnQo8/YazSh1+L/Vvn9eMuwNBkpxgtLgPz3bTPBiihoEcV9ARTwbdZXIkqUX40NZ/CQeV0hg+OhR7LhTB7P9lEdpTgz3M3tYOkWxBMUibJHnd3UgZ6rqlG0oVXz8jC2cZWluONPLQsebVT3CsRai8JlNf6tKUAkgYMRL5kUf8c6uPLlK7aFLJMPanay5eHdKxbDXLn+2Mj/pK53w+Galzv3ZZ0/xwkV6XJOoKcbNpwNWJ1eInmn67CiMxe2t1BKSUVMF0HnVygxwAHqCzXrn4P73sVj0Qe6MeBbvrczQj+zf4NwMFODGYsw0ksV+ZEgN2wsqeOAKQvR9BWBRoLUSIOI";
}
