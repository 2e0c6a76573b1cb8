package com.valdedex.Zuma;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int about = 0x7f020000;
		public static final int add_life = 0x7f020001;
		public static final int arrow_left = 0x7f020002;
		public static final int arrow_left_press = 0x7f020003;
		public static final int arrow_right = 0x7f020004;
		public static final int arrow_right_press = 0x7f020005;
		public static final int balls_a = 0x7f020006;
		public static final int balls_b = 0x7f020007;
		public static final int balls_g = 0x7f020008;
		public static final int balls_r = 0x7f020009;
		public static final int balls_w = 0x7f02000a;
		public static final int balls_y = 0x7f02000b;
		public static final int balls_z = 0x7f02000c;
		public static final int blast_1 = 0x7f02000d;
		public static final int blast_2 = 0x7f02000e;
		public static final int blast_3 = 0x7f02000f;
		public static final int blast_4 = 0x7f020010;
		public static final int end_down = 0x7f020011;
		public static final int end_left = 0x7f020012;
		public static final int end_right = 0x7f020013;
		public static final int feed_back = 0x7f020014;
		public static final int filter = 0x7f020015;
		public static final int game_bg_1 = 0x7f020016;
		public static final int game_bg_10 = 0x7f020017;
		public static final int game_bg_11 = 0x7f020018;
		public static final int game_bg_12 = 0x7f020019;
		public static final int game_bg_2 = 0x7f02001a;
		public static final int game_bg_3 = 0x7f02001b;
		public static final int game_bg_4 = 0x7f02001c;
		public static final int game_bg_5 = 0x7f02001d;
		public static final int game_bg_6 = 0x7f02001e;
		public static final int game_bg_7 = 0x7f02001f;
		public static final int game_bg_8 = 0x7f020020;
		public static final int game_bg_9 = 0x7f020021;
		public static final int help = 0x7f020022;
		public static final int icon = 0x7f020023;
		public static final int lock = 0x7f020024;
		public static final int logo = 0x7f020025;
		public static final int menu_return_select_stage = 0x7f020026;
		public static final int more_apps = 0x7f020027;
		public static final int music_off = 0x7f020028;
		public static final int music_on = 0x7f020029;
		public static final int my_apps = 0x7f02002a;
		public static final int open_stage = 0x7f02002b;
		public static final int open_stage_press = 0x7f02002c;
		public static final int pause = 0x7f02002d;
		public static final int play = 0x7f02002e;
		public static final int process = 0x7f02002f;
		public static final int prop = 0x7f020030;
		public static final int return_select_stage = 0x7f020031;
		public static final int select_stage = 0x7f020032;
		public static final int send = 0x7f020033;
		public static final int setting = 0x7f020034;
		public static final int start_game = 0x7f020035;
		public static final int stat = 0x7f020036;
	}

	public static final class id {
		public static final int about = 0x7f070006;
		public static final int more_free_apps = 0x7f070002;
		public static final int my_other_apps = 0x7f070003;
		public static final int select_stage = 0x7f070005;
		public static final int setting = 0x7f070001;
		public static final int user_feed_back = 0x7f070004;
		public static final int zuma_view = 0x7f070000;
	}

	public static final class layout {
		public static final int main = 0x7f030000;
	}

	public static final class menu {
		public static final int game_menu = 0x7f060000;
	}

	public static final class raw {
		public static final int bg = 0x7f040000;
		public static final int blast = 0x7f040001;
		public static final int change_page = 0x7f040002;
		public static final int heart = 0x7f040003;
		public static final int insert = 0x7f040004;
		public static final int logo = 0x7f040005;
		public static final int lose = 0x7f040006;
		public static final int select_lock = 0x7f040007;
		public static final int select_stage = 0x7f040008;
		public static final int shot = 0x7f040009;
		public static final int win = 0x7f04000a;
	}

	public static final class string {
		public static final int about = 0x7f05000e;
		public static final int about_detail = 0x7f050025;
		public static final int add_life_detail = 0x7f050012;
		public static final int app_name = 0x7f050000;
		public static final int clear_all_stage = 0x7f050020;
		public static final int clear_all_stage_msg = 0x7f050021;
		public static final int clear_stage = 0x7f05001a;
		public static final int clear_stage_msg = 0x7f05001b;
		public static final int continue_current_stage = 0x7f05001f;
		public static final int dec_money_warning = 0x7f050013;
		public static final int dec_money_warning_detail = 0x7f050014;
		public static final int difficult_level = 0x7f050011;
		public static final int easy_level = 0x7f05000f;
		public static final int enter_next_stage = 0x7f05001c;
		public static final int failed_clear_stage = 0x7f05001d;
		public static final int failed_clear_stage_msg = 0x7f05001e;
		public static final int feed_back_author = 0x7f050022;
		public static final int friendly_info = 0x7f050017;
		public static final int game_over_detail = 0x7f050019;
		public static final int help = 0x7f050023;
		public static final int help_detail = 0x7f050024;
		public static final int level = 0x7f050007;
		public static final int middle_level = 0x7f050010;
		public static final int more_free_apps = 0x7f05000a;
		public static final int my_other_apps = 0x7f05000b;
		public static final int query_quit_game = 0x7f050001;
		public static final int query_save_and_quit_game = 0x7f050002;
		public static final int quit_game = 0x7f050018;
		public static final int return_select_stage = 0x7f050015;
		public static final int return_select_stage_detail = 0x7f050016;
		public static final int score = 0x7f050008;
		public static final int select_stage = 0x7f05000d;
		public static final int setting = 0x7f050009;
		public static final int string_cancel = 0x7f050004;
		public static final int string_no = 0x7f050006;
		public static final int string_ok = 0x7f050003;
		public static final int string_yes = 0x7f050005;
		public static final int user_feed_back = 0x7f05000c;
	}
}
