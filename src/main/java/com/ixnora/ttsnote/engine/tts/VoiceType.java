package com.ixnora.ttsnote.engine.tts;

public enum VoiceType {
	VOICE_TYPE_NORMAL_FEMALE(0, "普通女声", "1.普通女声"), VOICE_TYPE_NORMAL_MALE(1,
			"普通男声", "2.普通男声"), VOICE_TYPE_Emotional_MALE(3, "成熟男声", "3.成熟男声"), VOICE_TYPE_Emotional_CHILD(
			4, "可爱女童", "4.可爱女童"), VOICE_TYPE_DU_BOWEN(106, "情感男声", "5.情感男声(精品)"), VOICE_TYPE_DU_XIAOTONG(
			110, "情感童声", "6.情感童声(精品)"), VOICE_TYPE_DU_XIAOMENG(111, "情感女声",
			"7.情感女声(精品)"), VOICE_TYPE_DU_MIDUO(103, "情感男童", "8.情感男童(精品)"), VOICE_TYPE_DU_XIAOYAO(
			5003, "磁性男声", "9.磁性男声(精品)"), VOICE_TYPE_DU_XIAOLU(5118, "甜美女声",
			"10.甜美女声(精品)"), ;

	private VoiceType(int num, String desc, String longdesc) {
		this.num = num;
		this.shortdesc = desc;
		this.longDesc = longdesc;
	}

	private final int num;

	private final String shortdesc;
	private final String longDesc;

	public int getNum() {
		return num;
	}

	public String getDesc() {
		return shortdesc;
	}

	public String getLongDesc() {
		return longDesc;
	}

	/**
	 * Unmatched text falls back to the normal female short description.
	 */
	public static String getDesc(String longDesc) {
		for (VoiceType v : values()) {
			if (v.getLongDesc().equals(longDesc)) {
				return v.getDesc();
			}
		}
		return VOICE_TYPE_NORMAL_FEMALE.getDesc();
	}

	/**
	 * The colour that marks a voice in a list, from its short or long description: green for the
	 * standard voices, orange for the premium (精品) ones; -1 for text that names no voice.
	 */
	public static int getColor(String desc) {
		for (VoiceType v : values()) {
			if (v.getLongDesc().equals(desc) || v.getDesc().equals(desc)) {
				return v.getLongDesc().contains("精品") ? 0xFF9800 : 0x4CAF50;
			}
		}
		return -1;
	}

	/**
	 * Returns the position in declaration order, not num, because the nums are not contiguous (0,
	 * 1, 3, 4, 106, …). An unknown num yields 0, the same as the first entry.
	 */
	public static int getIndex(int num) {
		for (int i = 0; i < values().length; i++) {
			if (values()[i].getNum() == num)
				return i;
		}
		return 0;
	}

}
