package corp.mesendzher;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int ic_launcher_bg = 2130837508;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int btn_outline = 2130968576;

        public static int btn_outline_red = 2130968577;

        public static int circle_dark = 2130968578;

        public static int circle_gray = 2130968579;

        public static int circle_green = 2130968580;

        public static int circle_red = 2130968581;
    }

    public static final class id {

        private id() {
        }

        public static int btnAccept = 2131034153;

        public static int btnCam = 2131034154;

        public static int btnDecline = 2131034155;

        public static int btnEar = 2131034156;

        public static int btnHang = 2131034157;

        public static int btnMembers = 2131034158;

        public static int btnMic = 2131034159;

        public static int btnReact = 2131034160;

        public static int btnSpeaker = 2131034161;

        public static int camWrap = 2131034162;

        public static int confActions = 2131034165;

        public static int localView = 2131034181;

        public static int people = 2131034187;

        public static int reactBar = 2131034189;

        public static int reactRow = 2131034190;

        public static int reactWrap = 2131034191;

        public static int remoteView = 2131034192;

        public static int status = 2131034196;

        public static int title = 2131034213;

        public static int who = 2131034218;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_call = 2131165184;

        public static int activity_incoming = 2131165185;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_fg = 2131230721;

        public static int ic_launcher_round = 2131230722;
    }

    public static final class raw {

        private raw() {
        }

        public static int mesendzher = 2131296256;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131361793;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Mesendzher = 2131427338;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 2131558400;

        public static int network_security_config = 2131558401;
    }
}
