// Stand-in for the MBox client and its server (neither can be had here): uploads are kept in
// memory, requestData answers them as "first|second|#|" entries, and startMBox shows a screen of
// them with a way back. Every call ends in InfoListener.notify.
package com.tencent.mbox;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

public class MBoxClient implements CommandListener
{
	// the server's records: user id, then the uploaded value
	private static Vector records = new Vector();

	private Display display;
	private Displayable back;
	private InfoListener listener;

	public MBoxClient(MIDlet midlet, Display display, Displayable back, InfoListener listener, int boxX, int boxY,
			int leftSoftKey, int rightSoftKey, int firstId, int secondId, String extraParam)
	{
		this.display = display;
		this.back = back;
		this.listener = listener;
	}

	public void startMBox(int page, int size)
	{
		Form form = new Form("MBox");
		for (int i = records.size() - 1; i >= 0 && records.size() - i <= size; i--)
		{
			String[] record = (String[]) records.elementAt(i);
			form.append(record[0] + ": " + record[1] + "\n");
		}
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.setCommandListener(this);
		display.setCurrent(form);
		listener.notify(1, new ResponseInfo(0, "ok"));
	}

	public void commandAction(Command c, Displayable d)
	{
		display.setCurrent(back);
	}

	public void uploadUserData(int userId, String name, int a, int b, String key, String value, String extra)
	{
		records.addElement(new String[] { String.valueOf(userId), value });
		listener.notify(2, new ResponseInfo(0, "ok"));
	}

	public void requestData(int procedureId)
	{
		StringBuffer message = new StringBuffer();
		for (int i = 0; i < records.size(); i++)
		{
			String[] record = (String[]) records.elementAt(i);
			message.append(record[0]).append('|').append(record[1]).append("|#|");
		}
		listener.notify(procedureId, new ResponseInfo(0, message.toString()));
	}
}
