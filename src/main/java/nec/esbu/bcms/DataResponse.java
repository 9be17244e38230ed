package nec.esbu.bcms;

/** The outcome of a submit: whether the server took it, and its message. */
public class DataResponse {
	private boolean success;
	private String returnMessage;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean getIsSuccess() {
		return success;
	}

	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}

	public String getReturnMessage() {
		return returnMessage;
	}
}
