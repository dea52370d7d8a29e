/*
 * Collects a character name, checks its length locally, and sends it as message 110. The server's
 * one-byte reply comes back through the dispatcher into the static handler, which either moves the
 * canvas on or shows why the name was refused. The status item is static, so the reply handler
 * writes into whichever form was built last.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class NameInputForm extends Form implements CommandListener {
	public final TextField nameField;
	public static StringItem statusItem;

	private final Command continueCommand, backCommand;

	public NameInputForm() {
		super("输入名字");

		nameField = new TextField("输入名字", "", 8, TextField.ANY);
		append(nameField);

		statusItem = new StringItem("", "");
		append(statusItem);

		continueCommand = new Command("继续", Command.SCREEN, 2);
		addCommand(continueCommand);
		backCommand = new Command("返回", Command.BACK, 2);
		addCommand(backCommand);
		setCommandListener(this);
	}

	@Override
	public void commandAction(Command c, Displayable d) {
		if (c == continueCommand) {

			// '?' bytes (unencodable characters) count double
			byte[] bytes = nameField.getString().getBytes();
			// The count must fall from 4 to 8: "ab?c" has four bytes but counts as five.
			int length = bytes.length;
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] == '?')
					length++;
			}
			if (length < 4) {
				statusItem.setText("输入名字过短！");
				return;
			} else if (length > 8) {
				statusItem.setText("输入名字超长！");
				return;
			} else {
				submitName();
			}

		} else {
			// Going back resets the canvas to screen 8 before it is shown again.
			GameCanvas.setScreen((byte) 8);
			Register.setScreen(Register.gameCanvas);
		}
	}

	private final void submitName() {
		// Newlines become spaces before capitalizing, and this stored form is what gets written
		// after the code.
		ServerConfig.characterName = capitalize(nameField.getString().replace('\n', ' '));

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(110);
			dos.writeUTF(ServerConfig.characterName);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		MessageDispatcher.forward(baos.toByteArray());
	}

	/**
	 * A reply byte of 0 accepts the name, 46 marks it unusable, and any other value means taken; a
	 * read failure is dropped without feedback.
	 */
	public static void handleNameCheck(DataInputStream dis) {
		try {
			byte result = dis.readByte();
			if (result == 0) {
				GameCanvas.setScreen((byte) 9);
				Register.setScreen(Register.gameCanvas);
			} else if (result == 46) {
				statusItem.setText("该名字无法使用！");
			} else {
				statusItem.setText("该名字已被占用！");
			}
		} catch (IOException ioe) {
		}
	}

    public static String capitalize(String name) {
        // Lowercases everything, then puts the uppercased first character back, so "aLiCe" becomes
        // "Alice"; the caller must pass a non-empty name.
        char[] chars = name.toLowerCase().toCharArray();
        char wanted = name.toUpperCase().charAt(0);
        chars[0] = wanted;
        return new String(chars);
    }
}
