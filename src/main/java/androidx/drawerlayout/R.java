package androidx.drawerlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int elevation = 0x7F020002;
        public static int drawerLayoutStyle = 0x7F020001;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int def_drawer_elevation = 0x7F050007;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] DrawerLayout = {0x7F020002};
        public static int DrawerLayout_elevation = 0;
    }
}
