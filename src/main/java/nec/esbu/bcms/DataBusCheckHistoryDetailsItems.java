package nec.esbu.bcms;

/** One checklist item of a past bus check: its text, remark and two photos (Base64). */
public class DataBusCheckHistoryDetailsItems {
	private String desc;
	private String pic1;
	private String pic2;
	private String remarks;

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setPic1(String pic1) {
		this.pic1 = pic1;
	}

	public String getPic1() {
		return pic1;
	}

	public void setPic2(String pic2) {
		this.pic2 = pic2;
	}

	public String getPic2() {
		return pic2;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getRemarks() {
		return remarks;
	}
}
