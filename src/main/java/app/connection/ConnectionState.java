/*
 * Holds a connection phase as an int and answers phase questions through range checks on it. The
 * constants rise in step with progress, so each predicate covers a band below CLOSED. For example,
 * state 5 makes isHandshaking, isConnectCall and hasLogged true, but isFinished false.
 */
package app.connection;

public class ConnectionState 
{


	private final static int IDLE = 0;

	private final static int CONNECTING = 2;

	private final static int HANDSHAKE = 3;

	private final static int LOGGING_IN = 4;

	private final static int LOGIN_STARTED = 5;

	private final static int LOGGED_IN = 6;

	private final static int CLOSED = 7;

	private final static int SHUTDOWN = 8;

	private volatile int state = IDLE;
	
	/**
	 * Any int is accepted without a check, including values that no constant names.
	 */
	public void setState(int state)
	{
		this.state = state;
	}

	public boolean isHandshaking()
	{
		return state >= HANDSHAKE && state < CLOSED;
	}

	public boolean isConnectCall()
	{
		return state >= LOGGING_IN && state < CLOSED;
	}

	public boolean hasLogged()
	{
		return state >= LOGIN_STARTED && state < CLOSED;
	}

	public boolean isFinished()
	{
		return state >= LOGGED_IN && state < CLOSED;
	}

	/**
	 * 是否已经被 shutdown
	 */
	public boolean isClosing()
	{
		// True only at SHUTDOWN, whereas CLOSED and higher values make every other predicate
		// false.
		return state == SHUTDOWN;
	}

	public boolean isNonHeartBeat()
	{
		return  state >= CONNECTING && state < CLOSED;
	}
}
