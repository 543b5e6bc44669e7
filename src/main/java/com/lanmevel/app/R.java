package com.lanmevel.app;

public final class R {

	private R(){}

	public static final class drawable {
		private drawable(){}

		public static int ic_launcher_background = 2131230839;

		public static int ic_launcher_foreground = 2131230840;

		public static int ic_notification_chemin = 2131230845;

		public static int logo_chemin_libre = 2131230849;

		public static int splash_background = 2131230897;
	}

	public static final class mipmap {
		private mipmap(){}

		public static int ic_launcher = 2131558400;

		public static int ic_launcher_foreground = 2131558401;

		public static int ic_launcher_round = 2131558402;
	}

	public static final class string {
		private string(){}

		public static int app_name = 2131623968;

		public static int google_web_client_id = 2131624040;
	}

	public static final class style {
		private style(){}

		public static int Theme_LanmeVel = 2131689743;
	}

	public static final class xml {
		private xml(){}

		public static int backup_rules = 2131820544;

		public static int data_extraction_rules = 2131820545;

		public static int file_paths = 2131820546;
	}
}
