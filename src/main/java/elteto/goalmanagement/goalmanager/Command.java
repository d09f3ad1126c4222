package elteto.goalmanagement.goalmanager;

/**
 * One message: a command and its arguments, sent as one JSON line.
 */
public class Command {

	private CommandType command;
	private String[] data;

	public Command(CommandType command, String... data) {
		this.command = command;
		this.data = data;
	}

	public CommandType getCommand() {
		return command;
	}

	public String[] getData() {
		return data;
	}
}
