/*
 * String keys, names and identifiers shared as public static constants across the app, with no
 * logic of their own. Most are short lower-case strings grouped by topic: markers, pending flags,
 * counters, chat, weapons and product identifiers. The two reward arrays are parallel tables, so
 * that a reward's pending key and its string resource share one index.
 */
package net.teltevia.revenge;

public class Constants 
{
	/**
	 * Keys for the token and for the two avatar images, the picture and the logo.
	 */
	public static final String TOKEN = "token";
	public static final String IMG_AVATAR = "img";
	public static final String LOGO_AVATAR = "logo";
	
	/**
	 * Marker keys share the "bmarker_" prefix and cover the name, location, position,
	 * administrative area and country.
	 */
	public static final String MARKER_NAME = "bmarker_name";
	public static final String MARKER_LOC = "bmarker_location";
	public static final String MARKER_POS = "bmarker_pos";
	public static final String MARKER_STA = "bmarker_adminarea";
	public static final String MARKER_COU = "bmarker_country";
	
	/**
	 * Key for a pending alarm flag.
	 */
	public static final String ALARM_PENDING = "alarm_pending";
	
	public static final String GOOGLE_PLAY = "google_play";

    /**
     * Key for a pending user-data upload flag.
     */
    public static final String UPLOAD_USER_DATA_PENDING = "upload_userdata_pending";
    
    /**
     * One pending key for each of the three leader entries, numbered 1 to 3.
     */
    public static final String LEADER1_PENDING = "leader1_pending";
    public static final String LEADER2_PENDING = "leader2_pending";
    public static final String LEADER3_PENDING = "leader3_pending";
	
	/**
	 * One pending key for each of the nineteen rewards, numbered 1 to 19.
	 */
	public static final String REWARD1_PENDING = "reward1_pending";
	public static final String REWARD2_PENDING = "reward2_pending";
	public static final String REWARD3_PENDING = "reward3_pending";
	public static final String REWARD4_PENDING = "reward4_pending";
	public static final String REWARD5_PENDING = "reward5_pending";
	public static final String REWARD6_PENDING = "reward6_pending";
	public static final String REWARD7_PENDING = "reward7_pending";
	public static final String REWARD8_PENDING = "reward8_pending";
	public static final String REWARD9_PENDING = "reward9_pending";
	
	public static final String REWARD10_PENDING = "reward10_pending";
	public static final String REWARD11_PENDING = "reward11_pending";
	public static final String REWARD12_PENDING = "reward12_pending";
	public static final String REWARD13_PENDING = "reward13_pending";
	public static final String REWARD14_PENDING = "reward14_pending";
	public static final String REWARD15_PENDING = "reward15_pending";
	public static final String REWARD16_PENDING = "reward16_pending";
	public static final String REWARD17_PENDING = "reward17_pending";
	public static final String REWARD18_PENDING = "reward18_pending";
	public static final String REWARD19_PENDING = "reward19_pending";
	
	/**
	 * Nineteen entries in numeric order, so index i holds the key of reward i+1; for example
	 * RW_STRINGS[0] is REWARD1_PENDING and RW_STRINGS[18] is REWARD19_PENDING.
	 */
	public static final String[] RW_STRINGS = {REWARD1_PENDING, REWARD2_PENDING, REWARD3_PENDING, REWARD4_PENDING, REWARD5_PENDING,
													REWARD6_PENDING, REWARD7_PENDING, REWARD8_PENDING, REWARD9_PENDING, REWARD10_PENDING,
													REWARD11_PENDING, REWARD12_PENDING, REWARD13_PENDING, REWARD14_PENDING, REWARD15_PENDING,
													REWARD16_PENDING, REWARD17_PENDING, REWARD18_PENDING, REWARD19_PENDING};
	
	/**
	 * Parallel to RW_STRINGS: the same index gives the string resource of that reward, so both
	 * arrays must keep the same length and order whenever a reward is added or removed.
	 */
	public static final int[] RW_IDS = {R.string.gs_reward1, R.string.gs_reward2, R.string.gs_reward3, R.string.gs_reward4, R.string.gs_reward5,
											R.string.gs_reward6, R.string.gs_reward7, R.string.gs_reward8, R.string.gs_reward9, R.string.gs_reward10,
											R.string.gs_reward11, R.string.gs_reward12, R.string.gs_reward13, R.string.gs_reward14, R.string.gs_reward15,
											R.string.gs_reward16, R.string.gs_reward17, R.string.gs_reward18, R.string.gs_reward19};
	
	public static final String GOOGLE_SCORE_PENDING = "g_score_pending";
	
	/**
	 * The constant name and its string value differ, so any code that stores or reads this counter
	 * must use this exact string value.
	 */
	public static final String COUNT_NOTIFY_AUDIO = "count_notity_zone";
	
	public static final String COUNT_OPENED = "count_opened";
	
	/**
	 * Unlike the other keys, this value ends with an underscore.
	 */
	public static final String COUNT_HELP_OPENED = "count_help_opened_";

    /**
     * Keys for the gang, city and affiliated-gang chats.
     */
    public static final String CHAT_GANG = "chat_gang";

    public static final String CHAT_CITY = "chat_city";

    public static final String CHAT_AFF_GANG = "chat_aff_gang";
	
	/*********** WEAPONS **********/
	public static final String SPECIAL_WEAPON1 = "Bazooka";
	/**
	 * Stored as a boxed Float holding 10, paired with the weapon named just above it.
	 */
	public static final Float SPECIAL_WEAPON1_P = 10f;
	
	/*********** PRODUCT ID **********/
	public static final String PRODUCT_HP_1 = "new_hp_1";
	/**
	 * Product identifiers: one for health points, three for stamina and four for money.
	 */
	public static final String PRODUCT_STA_1 = "new_sta_1";
	public static final String PRODUCT_STA_2 = "new_sta_2";
	public static final String PRODUCT_STA_3 = "new_sta_3";
	public static final String PRODUCT_MONEY_1 = "new_money_1";
	public static final String PRODUCT_MONEY_2 = "new_money_2";
	public static final String PRODUCT_MONEY_3 = "new_money_3";
	public static final String PRODUCT_MONEY_4 = "new_money_4";
}
