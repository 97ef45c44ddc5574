package graffiti.antitheftalarm.phone.security;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
