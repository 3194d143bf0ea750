package pt.ipp.isep.dei.adscm.tcpconncheck;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/*
 * Activity with multiple TCP connection checks. Each line uses its own thread 
 * running the class TCPconn. The main UI thread is responsible for the user interface - it reads
 * the configuration set by the user and controls the TCP connection threads. The configuration can be
 * saved in the Shared Preferences. The UI is refreshed every 500 msec.
 */
public class MainActivity extends Activity {

	// Number of lines
	private final int NL = 8;
	
	// connection status codes (shared with TCPconn)
	private final char STATUS_CONN_OK = 0;		// green 
	private final char STATUS_CONN_FAIL = 1; 	// red
	private final char STATUS_BAD_PORT = 2; 	// yellow
	private final char STATUS_BAD_HOSTNAME = 3; 	// yellow
	private final char STATUS_UNCHECKED = 4; 	// light blue (the check is stopped)
	/**
	 * These codes must keep the same values as in TCPconn, since getStatus returns the raw code
	 * that is compared below.
	 */
	private final char STATUS_TOCHECK = 5;		// light blue (transition between stopped and checking)

	private Handler h;
	
	private Button exitButton;
	private Button saveButton;
	private CheckBox toCk;
	private CheckBox intCk;
	private CheckBox[] checking;
	/**
	 * Holds the last seen state of each check box, so a start request goes to the thread only on
	 * the unchecked-to-checked transition, not on every refresh.
	 */
	private final boolean[] wasChecking = new boolean[NL];
	
	private EditText[] status; 	// error code/connection status
	private EditText[] hostIP; 	// IP/host name of the remote host
	private EditText[] hostPort; 	// port to use on the remote host
	private EditText toE; 			// timeout set by the user
	private int currTimeout;
	private EditText intE; 			// interval set by the user
	private int currInterval;
	private EditText stE; 			// other status
	
	// one instance of TCPconn per remote host and each has a separate thread
	private final TCPconn[] tc = new TCPconn[NL];
	private final Thread[] th = new Thread[NL];
	
	private boolean exit; // signals the exit request
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        exit = false;
        
        // setup the widgets
        status = new EditText[NL];
        status[0] = (EditText) findViewById(R.id.status1);
        hostIP = new EditText[NL];
        hostIP[0] = (EditText) findViewById(R.id.host1);
        hostPort = new EditText[NL];
        hostPort[0] = (EditText) findViewById(R.id.port1);
        checking = new CheckBox[NL];
        checking[0] = (CheckBox) findViewById(R.id.checking1);
        
        status[1] = (EditText) findViewById(R.id.status2);
        hostIP[1] = (EditText) findViewById(R.id.host2);
        hostPort[1] = (EditText) findViewById(R.id.port2);
        checking[1] = (CheckBox) findViewById(R.id.checking2);
        
        status[2] = (EditText) findViewById(R.id.status3);
        hostIP[2] = (EditText) findViewById(R.id.host3);
        hostPort[2] = (EditText) findViewById(R.id.port3);
        checking[2] = (CheckBox) findViewById(R.id.checking3);
        
        status[3] = (EditText) findViewById(R.id.status4);
        hostIP[3] = (EditText) findViewById(R.id.host4);
        hostPort[3] = (EditText) findViewById(R.id.port4);
        checking[3] = (CheckBox) findViewById(R.id.checking4);
        
        status[4] = (EditText) findViewById(R.id.status5);
        hostIP[4] = (EditText) findViewById(R.id.host5);
        hostPort[4] = (EditText) findViewById(R.id.port5);
        checking[4] = (CheckBox) findViewById(R.id.checking5);
        
        status[5] = (EditText) findViewById(R.id.status6);
        hostIP[5] = (EditText) findViewById(R.id.host6);
        hostPort[5] = (EditText) findViewById(R.id.port6);
        checking[5] = (CheckBox) findViewById(R.id.checking6);
        
        status[6] = (EditText) findViewById(R.id.status7);
        hostIP[6] = (EditText) findViewById(R.id.host7);
        hostPort[6] = (EditText) findViewById(R.id.port7);
        checking[6] = (CheckBox) findViewById(R.id.checking7);
        
        status[7] = (EditText) findViewById(R.id.status8);
        hostIP[7] = (EditText) findViewById(R.id.host8);
        hostPort[7] = (EditText) findViewById(R.id.port8);
        checking[7] = (CheckBox) findViewById(R.id.checking8);
        
        toE= (EditText) findViewById(R.id.timeout);
        intE= (EditText) findViewById(R.id.interval);
        
        toCk = (CheckBox) findViewById(R.id.checkedTimeout);
        intCk = (CheckBox) findViewById(R.id.checkedInterval);
        
        //might be different from the default value!
        toCk.setChecked(true);
        intCk.setChecked(true);
        toE.setEnabled(false);
        intE.setEnabled(false);
        // These match the TCPconn defaults (500 ms timeout, 1000 ms interval), so the threads are
        // only updated once the user enters a different value.
        currTimeout = 500;
        currInterval = 1000;
        

        stE = (EditText) findViewById(R.id.status);

        int i;
        // can't edit directly, must check first
        for (i=0; i<NL; ++i){
        	hostIP[i].setBackgroundColor(Color.TRANSPARENT);
        	hostPort[i].setBackgroundColor(Color.TRANSPARENT);
        	hostIP[i].setEnabled(false);
        	hostPort[i].setEnabled(false);
        	
        	// don't change the color only based on whether or not it is checking. It must also be synchronized with the threads!
        	wasChecking[i]=false;
        }

        // On recreation the fields keep their restored contents instead of being overwritten by
        // the stored ones.
        if (savedInstanceState==null){
        	// only load the saved settings on a fresh start
        	loadSettings(); 
        }
        
        exitButton = (Button) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
				
        	@Override
        	public void onClick(View view) {
        		for (int i=0; i<NL; ++i){
        			tc[i].doExit(); // make the background threads terminate
        		}
        		exit=true; // make the UI thread terminate
        	}	
        });
        
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
				
        	@Override
        	public void onClick(View view) {
        		saveSettings();
        	}	
        });
        
        // create and start the threads
        for (i=0; i<NL; ++i){
        	tc[i] = new TCPconn();
        	th[i] = new Thread(tc[i]);
        	th[i].start();
        }

        h = new Handler();
        startRefreshingUI();
        
    }
    void startRefreshingUI(){
    	h.postDelayed(updateUI,500);
    }
    Runnable updateUI = new Runnable(){
    	    	
    	public void run(){
    		
    		// Each worker sees its exit flag only after its current sleep, so this wait can take
    		// up to one interval plus one connect timeout.
    		if(exit){
    			for (int i=0; i<NL; ++i){
    				try {
    					th[i].join();
    				} catch (InterruptedException e) {}
    			}
    			System.exit(1);
    		}
    		
    		// the following remains changed only if there is some error / warning
    		stE.setBackgroundColor(Color.parseColor("#c0c0d0"));
    		stE.setText("");
    		
    		// read the timeout and interval from the UI when their check boxes are set
    		if (toCk.isChecked()){
    			int newTimeout =0;
    			try{
    				newTimeout = Integer.parseInt(toE.getText().toString());
    			}catch(NumberFormatException e) {}
    			// Zero or less covers 0, a negative value and text that fails to parse. Unchecking the box
    			// makes the field editable again on the next refresh.
    			if (newTimeout <= 0){
    				stE.setText("Invalid timeout");
    				stE.setBackgroundColor(Color.parseColor("#ffff00"));
    				toCk.setChecked(false);
    			}
    			else
    			{
    				toE.setEnabled(false);
    				
    				// A new value reaches each thread on its next sleep or connect, not at once.
    				if (newTimeout != currTimeout){
    					currTimeout = newTimeout;
    					for (int i=0; i<NL; ++i){
    						tc[i].setTimeout(currTimeout);

    					}
    				}
    			}
    		}else{
    			toE.setEnabled(true);
    		}
    		
    		if (intCk.isChecked()){
    			int newInterval=0;
    			try{
    				newInterval = Integer.parseInt(intE.getText().toString());
    			}catch(NumberFormatException e) {}
    			if (newInterval <= 0){
    				stE.setText("Invalid check interval");
    				stE.setBackgroundColor(Color.parseColor("#ffff00"));
    				intCk.setChecked(false);
    			}
    			else
    			{
    				intE.setEnabled(false);
    				if (newInterval != currInterval){
    					currInterval = newInterval;
    					for (int i=0; i<NL; ++i){
    						tc[i].setInterval(currInterval);
    					}
    				}
    			}
    		}else{
    			intE.setEnabled(true);
    		}
    		
    		int i;
    		for (i=0; i<NL; ++i){
    			if (checking[i].isChecked()){ // checking activated
    				
    				if(!wasChecking[i]){ // previously it was not checking
    					
    					// Host and port are read only at this transition. While checking, the
    					// fields are disabled, so they cannot drift from what the thread checks.
    					tc[i].startCheckingHostPort(hostIP[i].getText().toString(),hostPort[i].getText().toString());
    					hostIP[i].setEnabled(false);
    					hostPort[i].setEnabled(false);
    					
    			    	hostIP[i].setBackgroundColor(Color.parseColor("#e0e0e0")); // grey
    			    	hostPort[i].setBackgroundColor(Color.parseColor("#e0e0e0")); // grey
    					
    					wasChecking[i]=true;
    				}
    				
    			}else{ // not checking (at line i)
    				hostIP[i].setEnabled(true);
    				hostPort[i].setEnabled(true);
    				hostIP[i].setBackgroundColor(Color.parseColor("#e0e0e0")); // grey
    				hostPort[i].setBackgroundColor(Color.parseColor("#e0e0e0")); // grey
    				
    				// stop the checking of this line
    				tc[i].stopChecking();
    				
    				wasChecking[i]=false;
    			}
    			
    			// update the GUI
    			final char st = tc[i].getStatus();
    			switch (st){
    			case STATUS_CONN_OK:
    				status[i].setBackgroundColor(Color.parseColor("#05ff05"));
    				break;
    			case STATUS_CONN_FAIL:
    				status[i].setBackgroundColor(Color.parseColor("#ff0505"));
    				break;
    			case STATUS_BAD_PORT:
    				// need to set some extra stuff here too
    				status[i].setBackgroundColor(Color.parseColor("#ffff00"));
					hostIP[i].setEnabled(true);
					hostPort[i].setEnabled(true);
    				hostIP[i].setBackgroundColor(Color.parseColor("#e0e0e0")); // grey
    				hostPort[i].setBackgroundColor(Color.parseColor("#e0e0e0")); // grey
					// Unchecking makes the next refresh take the not-checking branch. Resetting
					// wasChecking lets a later check resend the request.
					checking[i].setChecked(false);
					wasChecking[i]=false;
					
					
					// The status field is cleared at the start of each refresh, so this message
					// stays only until the next refresh, about 500 ms.
					stE.setText("Invalid port");
		    		stE.setBackgroundColor(Color.parseColor("#ffff00"));
					
					// this must be the last to remain set
    				status[i].setBackgroundColor(Color.parseColor("#c0c0ff"));
					
    				break;
    			case STATUS_BAD_HOSTNAME:
					wasChecking[i]=false;
    				
    				status[i].setBackgroundColor(Color.parseColor("#ffff00"));
					hostIP[i].setEnabled(true);
					hostPort[i].setEnabled(true);
    				hostIP[i].setBackgroundColor(Color.parseColor("#e0e0e0")); // grey
    				hostPort[i].setBackgroundColor(Color.parseColor("#e0e0e0")); // grey
					checking[i].setChecked(false);
					
					stE.setText("Invalid hostname");
		    		stE.setBackgroundColor(Color.parseColor("#ffff00"));
    				status[i].setBackgroundColor(Color.parseColor("#c0c0ff"));
					
    				break;
    			default: // includes both STATUS_UNCHECKED and STATUS_TOCHECK
    				status[i].setBackgroundColor(Color.parseColor("#c0c0ff"));
    				break;
    			}
    		}
    		// Reschedules itself. The loop ends only through System.exit above.
    		h.postDelayed(this,500);
    	}
    };
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Same shutdown as the exit button. The next refresh joins the threads and exits.
    	for (int i=0; i<NL; ++i){
			tc[i].doExit(); // make the background threads terminate
		}
		exit=true; // make the UI thread terminate
    }
    
    private void saveSettings(){
    	// Store preferences
    	SharedPreferences sp = getSharedPreferences("pt.ipp.isep.dei.adscm.tcpconncheck", MODE_PRIVATE);
    	SharedPreferences.Editor spe = sp.edit();
    	
    	int i;
    	for (i=0; i<NL; ++i){

    		// Keys are indexed per line, from "hostname0" to "hostname7".
    		spe.putString("hostname"+i, hostIP[i].getText().toString());
    		spe.putString("hostport"+i, hostPort[i].getText().toString());
			spe.putBoolean("hostcheck"+i,checking[i].isChecked());
    	}

		// Stored as raw text, so an invalid value is reloaded as-is and rejected on the first
		// refresh.
		spe.putString("timeout",toE.getText().toString());
		spe.putString("interval", intE.getText().toString());

    	// commit writes synchronously on the UI thread.
    	spe.commit();
    }
    private void loadSettings(){
    	// Restore preferences
    	SharedPreferences sp = getSharedPreferences("pt.ipp.isep.dei.adscm.tcpconncheck", MODE_PRIVATE);

    	int i;
    	for (i=0; i<NL; ++i){
    		// Absent keys give "hostname", port "80" and an unchecked line.
    		hostIP[i].setText(sp.getString("hostname"+i,"hostname"));
    		hostPort[i].setText(sp.getString("hostport"+i,"80"));
    		checking[i].setChecked(sp.getBoolean("hostcheck"+i,false));
    	}

    	// These defaults match currTimeout and currInterval.
    	toE.setText(sp.getString("timeout","500"));
    	intE.setText(sp.getString("interval","1000"));

    }
}
