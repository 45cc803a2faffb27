/*
 * Holds the fields of a login answer; each private field is named exactly as its JSON key so Gson
 * can fill it by reflection, and only getters are exposed. Fields missing from the answer stay
 * null for strings and 0 for ue_id and gender.
 */
package com.galnotec.lenovolbg.util;

/**
 * The answer of user/login/, filled by Gson from its JSON fields.
 */
public class LoginEntity {

	private String nick_name;
	private String company_name;
	private String token;
	private String real_name;
	private String province;
	private String city;
	private String icon;
	private int ue_id;
	private int gender;
	private String email;
	private String account_name;

	public String getNick_name() {
		return nick_name;
	}

	public String getCompany_name() {
		return company_name;
	}

	public String getToken() {
		return token;
	}

	public String getReal_name() {
		return real_name;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getIcon() {
		return icon;
	}

	public int getUe_id() {
		return ue_id;
	}

	public int getGender() {
		return gender;
	}

	public String getEmail() {
		return email;
	}

	public String getAccount_name() {
		return account_name;
	}
}
