package pt.ipp.isep.dei.adscm.tcpconncheck;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/*
 * Each line of the main UI / activity creates an instance of TCPconn, and puts it to run in a 
 * thread. Threads wake up each 'interval' milliseconds to perform the TCP connection check.
 */
public class TCPconn implements Runnable {
	// status/error codes of the connection
	private final char STATUS_CONN_OK = 0;
	private final char STATUS_CONN_FAIL = 1; 
	private final char STATUS_BAD_PORT = 2;
	private final char STATUS_BAD_HOSTNAME = 3;
	private final char STATUS_UNCHECKED = 4;
	/**
	 * Must match the codes in MainActivity, which compares the returned value directly.
	 */
	private final char STATUS_TOCHECK = 5; // transition state while waiting to start checking

	// data
	private InetAddress hostIP;
	private int hostPort;
	private volatile char hostStatus; // the status/error code

	private String hostnameStr; // hostname, format might vary
	private String portStr;     // port, must be an integer

	private volatile Boolean requestToStartChecking;
	private volatile int interval; // at what rate to check
	private volatile int timeout;  // when to consider the host as unreachable?
	private volatile Boolean exit; // flag to exit the thread gracefully

	public TCPconn() {
		hostStatus = STATUS_UNCHECKED;
		requestToStartChecking = false;
		interval = 1000; // 1  second
		timeout = 500; // 0.5 second
		exit = false;
	}
	
	@Override
	public void run() {

		// The sleep comes first, so a new request is served after up to one interval, e.g. 1000
		// ms.
		while(true){
			// wait for the interval
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				break;
			}
			
			// verify if this was an exiting event 
			if (exit) break;
			
			// check if a request was made
			if (requestToStartChecking){
				requestToStartChecking=false;
				// The validation below can override this. A bad hostname wins over a bad port,
				// because it is set last.
				hostStatus = STATUS_TOCHECK;
				
				// check the port number
				try{
					hostPort = Integer.parseInt(portStr);
				}
				catch(NumberFormatException e) {hostPort = 0;}
				// Non-numeric text leaves 0 and is rejected. The accepted range is 1 to 65535.
				if (hostPort<1 || hostPort >= 65536 ) hostStatus = STATUS_BAD_PORT;

				// get the host IP
				try {
					// Name resolution may block. It runs here on the worker, not on the UI thread.
					hostIP = InetAddress.getByName(hostnameStr);
			    } catch (UnknownHostException  e) {
			        hostStatus = STATUS_BAD_HOSTNAME;
			    }
			}
			// continue doing the things that you normally do
			checkHost();
			
		}
	}
	void checkHost() {
		// Only TOCHECK, OK and FAIL reach the connect, so a started line retries every interval.
		if (hostStatus == STATUS_UNCHECKED) return;
		
		// special errors are disabling the connection checking completely
		if (hostStatus == STATUS_BAD_PORT) return;
		
		if (hostStatus == STATUS_BAD_HOSTNAME) return;

		Socket s = new Socket();
		InetSocketAddress sa = new InetSocketAddress(hostIP, hostPort);
		try {
			// Waits at most timeout ms. Any failure, including a timeout, gives STATUS_CONN_FAIL.
			s.connect(sa, timeout);
		} catch (Exception e) {
			hostStatus = STATUS_CONN_FAIL;
			return;
		}
		
		try {
			s.close();
		} catch (IOException e){
			hostStatus = STATUS_CONN_FAIL;
			return;
		}
		hostStatus = STATUS_CONN_OK;
    }

	void stopChecking(){
		hostStatus = STATUS_UNCHECKED;
	}
	
	// returns the current status; a bad port/hostname status is reset once read
	char getStatus(){
		// Error codes are reported once, then the line reads as unchecked.
		final char aux=hostStatus;
		if (aux==STATUS_BAD_PORT || aux==STATUS_BAD_HOSTNAME){ 
		    // a read resets the latest status	
			hostStatus = STATUS_UNCHECKED; 
		}
		return aux;
	}

	// make this thread start checking the given host and port
	void startCheckingHostPort(String hostname, String port){
		hostnameStr=hostname;
		portStr=port;
		// The worker picks this up after its current sleep.
		requestToStartChecking = true;
	}

	void setInterval(int value){
		interval = value;
	}
	void setTimeout(int value){
		timeout = value;
	}
	void doExit(){
		exit = true;
	}
}
