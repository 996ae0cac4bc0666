/*
 * Wraps an MBox client so the program can open its box screen, upload a chosen entry and request
 * data, then read the outcome from public fields. initClient builds the client once and must run
 * before start, uploadChoice or requestData, which all call it. Each request clears success and
 * responseMessage and sets requesting. notify, called back because this object is the client's
 * listener, records the result code and message and clears requesting, so callers poll requesting
 * to learn when a reply has come.
 */
package unnamed;

import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class MBoxController implements InfoListener {

	private MIDlet midlet;
	private Display display;
	/**
	 * Filled by callers; uploadChoice sends the entry at the given index.
	 */
	public String[] choices;
	private MBoxClient mboxClient;
	private int firstId;
	private int secondId;
	private String extraParam;
	private int leftSoftKey;
	private int rightSoftKey;
	private int boxX;
	private int boxY;
	public boolean requesting;
	public boolean success;
	public String responseMessage;

	public MBoxController(final MIDlet midlet, final Display display, final int leftSoftKey,
			final int rightSoftKey, final int boxX, final int boxY) {
		this.midlet = midlet;
		this.display = display;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		this.boxX = boxX;
		this.boxY = boxY;
		this.requesting = false;
		this.success = false;
	}

	public final void initClient(final Displayable displayable, final String firstId, final String secondId,
			final String extraParam) {
		// The client is built only on the first call; later calls ignore their arguments. If an id
		// fails to parse, the catch skips the rest of the assignments, leaving those fields at
		// their defaults, and the client is still built.
		if (this.mboxClient == null) {
			try {
				this.firstId = Integer.parseInt(firstId);
				this.secondId = Integer.parseInt(secondId);
				this.extraParam = extraParam;
			} catch (Exception ex) {
			}
			System.out.println("leftSoftKey:" + this.leftSoftKey + "  rightSoftKey:"
					+ this.rightSoftKey);
			this.mboxClient = new MBoxClient(this.midlet, this.display, displayable, this, this.boxX,
					this.boxY, this.leftSoftKey, this.rightSoftKey, this.firstId, this.secondId, this.extraParam);
		}
	}

	public final void start() {
		this.mboxClient.startMBox(1, 10);
	}

	public final void uploadChoice(final int index, final int userId) {
		this.success = false;
		this.responseMessage = null;
		this.requesting = true;
		// The index is sent as text together with the choice string, so it must be a valid index
		// into choices.
		this.mboxClient.uploadUserData(userId, "", 0, 0, String.valueOf(index),
				this.choices[index], "");
	}

	public final void requestData() {
		this.success = false;
		this.requesting = true;
		this.responseMessage = null;
		// The reply arrives later through notify in responseMessage, which splitChoices parses.
		this.mboxClient.requestData(2005);
	}

	public final String getChoice(final int index) {
		if (this.choices == null) {
			return null;
		}
		if (index < 0) {
			return null;
		}
		if (index >= this.choices.length) {
			return null;
		}
		return this.choices[index];
	}

	// entries look like first|second|#|; pairs are stored from the last entry to the first
	public final String[] splitChoices(final int index) {
		int start = 0;
		int end = 0;
		int count = 0;
		if (this.choices == null) {
			return null;
		}
		if (index < 0) {
			return null;
		}
		if (index > this.choices.length) {
			return null;
		}
		if (this.responseMessage == null || this.responseMessage.equals("null")) {
			return null;
		}
		// First pass counts "|#|" terminators, stopping once one ends the message. "A|1|#|B|2|#|"
		// counts 2 and yields {"B","2","A","1"}.
		for (end = this.responseMessage.indexOf("|#|", start); end >= 0; end = this.responseMessage.indexOf(
				"|#|", start)) {
			++count;
			start = end + 3;
			if (start >= this.responseMessage.length()) {
				break;
			}
		}
		final String[] output = new String[count << 1];
		start = 0;
		for (int i = count - 1; i >= 0; --i) {
			end = this.responseMessage.indexOf("|", start);
			output[i << 1] = this.responseMessage.substring(start, end);
			start = end + 1;
			end = this.responseMessage.indexOf("|#|", start);
			output[(i << 1) + 1] = this.responseMessage.substring(start, end);
			start = end + 3;
		}
		return output;
	}

	public final int getChoiceCount() {
		if (this.choices == null) {
			return 0;
		}
		return this.choices.length;
	}

	@Override
	public final void notify(final int procedureId, final ResponseInfo status) {
		// Only code 0 counts as success.
		if (status.getCode() == 0) {
			this.success = true;
		} else {
			this.success = false;
		}
		this.responseMessage = status.getMessage();
		this.requesting = false;
	}
}
