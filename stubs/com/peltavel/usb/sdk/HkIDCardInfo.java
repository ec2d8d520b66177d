package com.peltavel.usb.sdk;

import java.util.Date;

/**
 * Stand-in for the ID-card reader SDK's card bean (the reader's own library is not available):
 * the fields of one card, filled by the stand-in HkOtgApi.ReadCard.
 */
public class HkIDCardInfo {
	private String peopleName = "";
	private String sex = "";
	private String people = "";
	private Date birthDay;
	private String addr = "";
	private String IDCard = "";
	private String department = "";
	private String issuesNum = "";
	private String passCheckID = "";
	private String strChineseName = "";
	private String strNationCode = "";
	private String strartDate = "";
	private String endDate = "";
	private String certType = " ";

	public Date getBirthDay() { return birthDay; }
	public void setBirthDay(Date birthDay) { this.birthDay = birthDay; }
	public String getPeopleName() { return peopleName; }
	public void setPeopleName(String peopleName) { this.peopleName = peopleName; }
	public String getSex() { return sex; }
	public void setSex(String sex) { this.sex = sex; }
	/** 民族 */
	public String getPeople() { return people; }
	public void setPeople(String people) { this.people = people; }
	public String getAddr() { return addr; }
	public void setAddr(String addr) { this.addr = addr; }
	public String getIDCard() { return IDCard; }
	public void setIDCard(String IDCard) { this.IDCard = IDCard; }
	public String getDepartment() { return department; }
	public void setDepartment(String department) { this.department = department; }
	public String getissuesNum() { return issuesNum; }
	public void setissuesNum(String issuesNum) { this.issuesNum = issuesNum; }
	public String getPassCheckID() { return passCheckID; }
	public void setPassCheckID(String passCheckID) { this.passCheckID = passCheckID; }
	public String getstrChineseName() { return strChineseName; }
	public void setstrChineseName(String strChineseName) { this.strChineseName = strChineseName; }
	public String getstrNationCode() { return strNationCode; }
	public void setstrNationCode(String strNationCode) { this.strNationCode = strNationCode; }
	public String getStrartDate() { return strartDate; }
	public void setStrartDate(String strartDate) { this.strartDate = strartDate; }
	/** yyyyMMdd，或“长期” */
	public String getEndDate() { return endDate; }
	public void setEndDate(String endDate) { this.endDate = endDate; }
	/** " " 居民身份证，"J" 港澳台居民居住证，"I" 外国人永久居留证 */
	public String getcertType() { return certType; }
	public void setcertType(String certType) { this.certType = certType; }
}
