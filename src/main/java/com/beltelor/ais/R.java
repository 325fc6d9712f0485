package com.beltelor.ais;

public final class R {
	private R() {
	}

	public static final class color {
		private color() {
		}

		public static int ais_accent = 0x7f020000;
		public static int ais_canvas = 0x7f020001;
		public static int ais_slate = 0x7f020002;
		public static int ic_launcher_background = 0x7f020007;
	}

	public static final class drawable {
		private drawable() {
		}

		public static int brand_icon = 0x7f040001;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static int ic_launcher = 0x7f080000;
		public static int ic_launcher_round = 0x7f080001;
	}

	public static final class string {
		private string() {
		}

		public static int app_name = 0x7f090003;
		public static int splash_tagline = 0x7f09005a;
	}

	public static final class style {
		private style() {
		}

		public static int Theme_AIS = 0x7f0a0009;
	}

	public static final class xml {
		private xml() {
		}

		public static int data_extraction_rules = 0x7f0c0000;
		public static int release_file_paths = 0x7f0c0001;
	}
}
