/*
 * Builds the login screen and sends its requests to the server. On login it parses the numeric ID
 * and saves the ID, the remember-password flag and the proxy flag through ScreenUtil record
 * stores. It then hands a login packet to MessageDispatcher. The static handlers parse the
 * server's replies: a successful login fills GameCanvas.units and switches to the game canvas, and
 * a successful ID request stores the issued credentials. Because statusItem is static, those
 * handlers write to the item of the most recently built form, so a LoginForm must exist before any
 * reply is handled.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class LoginForm extends Form implements CommandListener {

	/**
	 * Accepts up to 10 digits, which can exceed the int range (for example 9999999999), so
	 * commandAction has to catch the parse failure.
	 */
	private final TextField userIdField = new TextField("邦邦号", "", 10,
			TextField.NUMERIC);
	private final TextField passwordField;
	/**
	 * Static so that the static reply handlers can reach it; each new form replaces it.
	 */
	private static StringItem statusItem;

	private final ChoiceGroup optionsGroup;

	private final Command loginCommand;

	private final Command cancelCommand;
	private final Command getIdCommand;

	public LoginForm() {
		super("登录系统");
		append(userIdField);

		passwordField = new TextField("密码", "", 10, TextField.ANY);
		append(passwordField);

		statusItem = new StringItem("", "");
		append(statusItem);

		String[] loginOptions = { "记住密码", "使用代理连接" };
		optionsGroup = new ChoiceGroup("登陆选项", ChoiceGroup.MULTIPLE, loginOptions,
				null);
		append(optionsGroup);

		loginCommand = new Command("登录", Command.SCREEN, 2);
		addCommand(loginCommand);

		// Created here but only added to the form by loadSavedSettings, and only when no user ID
		// has been saved yet.
		getIdCommand = new Command("获得邦邦号", Command.SCREEN, 2);

		cancelCommand = new Command("取消", Command.BACK, 2);
		addCommand(cancelCommand);

		// Must run after optionsGroup and getIdCommand are assigned, because it sets selections
		// and may add that command.
		loadSavedSettings();

		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == loginCommand) {
			try {
				ServerConfig.userId = Integer.parseInt(userIdField.getString());
			} catch (NumberFormatException e) {
				// An empty ID, or one past the int range, can never log in.
				LoginForm.statusItem.setText("用户名密码错误");
				return;
			}
			LoginForm.statusItem.setText("请等待...");
			ScreenUtil.saveString("userid", userIdField.getString());
			ScreenUtil.saveFlag("savePass", optionsGroup.isSelected(0));
			// Clearing the stored password when the box is unchecked stops loadSavedSettings from
			// restoring an older one.
			if (optionsGroup.isSelected(0)) {
				ScreenUtil.saveString("passwd", passwordField.getString());
			} else {
				ScreenUtil.saveString("passwd", "");
			}

			// Set before sendLogin so that the sender thread picks the proxy or direct route for
			// this request.
			ServerConfig.useProxy = optionsGroup.isSelected(1);
			ScreenUtil.saveFlag("userProxy", optionsGroup.isSelected(1));
			sendLogin();
		} else if (command == getIdCommand) {
			sendGetIdRequest();
		} else {
			Register.setScreen(Register.gameCanvas);
		}
	}

	/**
	 * Packet layout: short 1, varint user ID, UTF password, UTF client version. A write error is
	 * only printed, and whatever bytes were written are still forwarded.
	 */
	private final void sendLogin() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(1);
			dos.write(VarintCodec.encodeInt(ServerConfig.userId));
			dos.writeUTF(passwordField.getString());
			dos.writeUTF(ServerConfig.clientVersion);
		} catch (IOException e) {
			e.printStackTrace();
		}
		MessageDispatcher.forward(baos.toByteArray());
	}

	/**
	 * Reply layout: a status byte; on 0, a session string, a unit count byte, then for each unit a
	 * varint ID, UTF name, profession byte, level byte, levelD byte and varint score.
	 */
	public static void handleLoginResponse(DataInputStream dataInput) {
		try {
			byte status = dataInput.readByte();
			if (status == 0) {
				// Stored for PacketSender, which writes it at the head of every batch it sends.
				ServerConfig.sessionParam = dataInput.readUTF();
				// A signed byte, so the count can be at most 127 units.
				byte unitCount = dataInput.readByte();
				GameCanvas.units = new SaveData[unitCount];
				for (byte i = 0; i < unitCount; i++) {
					GameCanvas.units[i] = new SaveData();
					GameCanvas.units[i].id = VarintCodec
							.readIntFromStream(dataInput);
					GameCanvas.units[i].name = dataInput.readUTF();
					GameCanvas.units[i].profession = GameCanvas.professionFromWire(dataInput
							.readByte());
					GameCanvas.units[i].level = dataInput.readByte();
					GameCanvas.units[i].levelD = dataInput.readByte();
					GameCanvas.units[i].score = VarintCodec
							.readIntFromStream(dataInput);
				}
				GameCanvas.setScreen((byte) 1);
				Register.setScreen(Register.gameCanvas);
				// Enabled only after a successful login, and after the screen switch.
				GameCanvas.heartbeatEnabled = true;
			} else if (status == 43) {
				LoginForm.statusItem.setText("版本过低,请下载最新的客户端程序");
			} else {
				LoginForm.statusItem.setText("用户名密码错误");
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Missing stores give null or false, so on a first run the fields stay empty and nothing is
	 * selected.
	 */
	public void loadSavedSettings() {
		String userId = ScreenUtil.readRecordString("userid");
		if (userId != null) {
			userIdField.setString(userId);
		}
		
		if (ScreenUtil.readFlag("savePass")) {
			String passwd = ScreenUtil.readRecordString("passwd");
			if (passwd != null) {
				passwordField.setString(passwd);
			}
			optionsGroup.setSelectedIndex(0, true);
		}
		
		if (ScreenUtil.readFlag("userProxy")) {
			ServerConfig.useProxy = true;
			optionsGroup.setSelectedIndex(1, true);
		}
		
		if (userId == null) {
			statusItem.setText("点左键可获得邦邦号");
			addCommand(getIdCommand);
		}
	}
	
	/**
	 * Request layout: short 125 followed by the UTF client version.
	 */
	private final void sendGetIdRequest() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(125);
			dos.writeUTF(ServerConfig.clientVersion);
		} catch (IOException e) {
			e.printStackTrace();
		}
		MessageDispatcher.forward(baos.toByteArray());
	}

	/**
	 * On success the server sends an ID and a password, which are saved with savePass set to true,
	 * so the next LoginForm fills in both fields.
	 */
	public static void handleIdResponse(DataInputStream dataInput) {
		try {
			byte status = dataInput.readByte();
			if (status == 0) {
				ScreenUtil.saveString("userid", dataInput.readUTF());
				ScreenUtil.saveString("passwd", dataInput.readUTF());
				ScreenUtil.saveFlag("savePass", true);
				GameCanvas.setScreen((byte) 17);
				Register.setScreen(Register.gameCanvas);
				GameCanvas.heartbeatEnabled = true;
			} else if (status == 43) {
				LoginForm.statusItem.setText("版本过低,请下载最新的客户端程序");
			} else {
				LoginForm.statusItem.setText("获取邦邦号失败，请稍后再试");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
