/*
 * Connects to a remote goal-management engine over a TCP socket, exchanging one JSON-encoded
 * Command per line in each direction. connect opens the socket and starts a reader thread running
 * connectionLoop. It waits on the socket's monitor until that thread has built the writer, then
 * sends four startup requests. The reader decodes each reply by command type and passes the
 * payload to the matching public Handler field, keeping the latest model repository and new goal.
 * getNewGoal blocks its caller on the same monitor until the reader fills newGoal; the other
 * public methods each send one command through writeMessage.
 */
package javafx.gui.utility;

import elteto.goalmanagement.Goal;
import elteto.goalmanagement.goalmanager.Command;
import elteto.goalmanagement.goalmanager.CommandType;
import elteto.goalmanagement.mape.k.GoalModel;
import elteto.goalmanagement.mape.k.ModelRepository;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.Socket;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteGoalManager implements Serializable {

	private static final long serialVersionUID = -8991765363838352171L;
	private String name;
    private String url;
    
    /**
     * Null whenever there is no connection; it also serves as the monitor for the startup
     * handshake and for getNewGoal's wait. The reader thread clears it when it ends.
     */
    private Socket socket;
    
    private Goal newGoal;
    
    private PrintWriter out = null; 
    private Gson gson = new Gson();

    /**
     * goalModelHandler and newGoalHandler are called without a null check, so they must be set
     * before their replies can arrive; the other handlers may stay null.
     */
    public Handler goalModelHandler;
    public Handler modelRepositoryHandler;
    public Handler newGoalHandler;
    public Handler activeModelKeyHandler;
    public Handler transitionHandler;
    public Handler dataHandler;
    
    ModelRepository modelRepository;

    /**
     * Set by the reader thread once the writer exists; connect waits for it before sending
     * anything.
     */
    AtomicBoolean started = new AtomicBoolean(false);
    
	public RemoteGoalManager(String name, String url) {
        this.name = name;
        this.url = url;
	}


    public boolean connect() {
    	// A live socket is reused as is, so no second reader thread is started.
    	if(socket != null && !socket.isClosed()) return true;
    	
    	socket = null;
    	// A new connection's reader has not started yet, whatever an earlier one did.
    	started.set(false);
    	
		try {
			// The scheme is added only so URI can split host and port: "localhost:9000" gives host
			// localhost and port 9000. Without a port, getPort returns -1, the Socket constructor
			// throws, and socket stays null.
			URI uri = new URI("my://"+url);
			String host = uri.getHost();
			int port = uri.getPort();

			
    		socket = new Socket(host, port);
    	
    		Thread thread = new Thread(new Runnable() {
    			@Override
    			public void run() {
    				connectionLoop();
    			}
    		});

    		thread.start();
    		
        } catch (Exception e) {
        	// Any failure here leaves socket null, so connect returns false.
        	System.out.println("Unable to connect: \"" + name + "\" at URL: \"" + url + "\"");
        }
		
		if (socket != null) {
			synchronized(socket) {
				try {
	        		// Without this wait, writeMessage would still see out as null and silently
	        		// drop the four requests below. The loop also rechecks the flag after wakeups
	        		// meant for getNewGoal.
	        		while(!started.get())
	        			socket.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Sequence of commands to get updated
				getGoalModel();
				register();
				getModelRepository();
				getActiveModelKey();
	        }

		}

		if(socket != null)
			return true;
		else
			return false;
    }
	
	
	/**
	 * Runs on its own thread, one per successful connect, and is the only code that reads from the
	 * socket.
	 */
	private void connectionLoop() {
		try {
			// Autoflush is on, so each println is sent at once.
			out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			// The flag is set under the monitor, so connect cannot check it and then miss this
			// notify.
			synchronized(socket) {
				started.set(true);
				socket.notifyAll();
			}
			
			String inputMsg;
			do {
				inputMsg = in.readLine();
				// A null line is the end of the stream: the engine has gone, so the loop ends.
				if (inputMsg == null) break;

            	// The data array holds the payload strings; which slots are used depends on the
            	// command.
            	Command cmd = gson.fromJson(inputMsg, Command.class);
            	
	    		String[] data = cmd.getData();
	    		
            	switch (cmd.getCommand()) {
            		case GET_GOAL_MODEL: 
            			goalModelHandler.handle(gson.fromJson(data[0], GoalModel.class));
            			break;
            		case GET_MODEL_REPOSITORY: 
                		modelRepository = gson.fromJson(data[0], ModelRepository.class);
        				if(modelRepositoryHandler != null)
        					modelRepositoryHandler.handle(modelRepository);
            			break;
            		case GET_ACTIVE_MODEL_KEY:
                		String key = data[0];
        				if(activeModelKeyHandler != null && key != null)
        					activeModelKeyHandler.handle(key);
                		break;
            		case GET_NEW_GOAL: 
                		newGoal = gson.fromJson(data[0], Goal.class);
                		newGoalHandler.handle(newGoal);
                        // Wakes getNewGoal, which is waiting on the same monitor for newGoal to
                        // become non-null.
                        synchronized(socket) {
                        	socket.notifyAll();
                        }
                		break;
                	case TRANSITION:
                        // data[0] is a JSON integer and data[1] a plain string.
                        int templateId = gson.fromJson(data[0], Integer.class);
                        String locationId = data[1];
                        
        				if(transitionHandler != null)
        					transitionHandler.handle(new TransitionData(templateId, locationId));
        				break;
                	case DATA:
                        int templateId2 = gson.fromJson(data[0], Integer.class);

                        // A TypeToken is needed because the generic map type is erased at runtime,
                        // so a plain Class could not describe it to Gson.
                        Type type = new TypeToken<LinkedTreeMap<String, Object>>(){}.getType();
            			LinkedTreeMap<String, Object> templateData =  gson.fromJson(data[1], type);
            			
        				if(dataHandler != null)
        					dataHandler.handle(new TemplateData(templateId2, templateData));
        				break;
                	default: 
                		break;
            	}
			} while (!socket.isClosed());
			
			// Marks the manager as disconnected, so a later connect builds a new socket and
			// reader.
			socket = null;
		} catch (Exception e) {
			// On any error the socket is closed and dropped, and the reader thread ends.
			try {
				socket.close();
			} catch (IOException ex) {
			}
			socket = null;
			e.printStackTrace();

		}
	}


    public boolean isConnected() {
    	return socket != null && !socket.isClosed();
    }
    

    public void dispose() {
        this.name = null;
        this.url = null;
        
        try {
			// Closing the socket makes the reader's blocked readLine throw, which ends the reader
			// thread.
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }


    public void writeMessage(CommandType command, String... data) {
    	// Messages sent before the first reader thread has created the writer are lost without
    	// notice.
    	if(out == null) return;
    	
    	Command cmd = new Command(command, data);
    	
		String outputMsg = gson.toJson(cmd);
		out.println(outputMsg);
		out.flush();
    }
    
    public void getGoalModel() {
    	writeMessage(CommandType.GET_GOAL_MODEL); 
    }
    
    public void getModelRepository() {
    	writeMessage(CommandType.GET_MODEL_REPOSITORY); 
    }
    
    public void getActiveModelKey() {
    	writeMessage(CommandType.GET_ACTIVE_MODEL_KEY); 
    }

	public void register() {
    	writeMessage(CommandType.REGISTER_FOR_UPDATES);
    }
	
	public void unregister() {
    	writeMessage(CommandType.UNREGISTER_FOR_UPDATES);
    }
	
	/**
	 * The local repository and its handler are updated before the change is sent. A repository
	 * must already have arrived from the engine.
	 */
	public void updateModel(String key, String model) {
		modelRepository.put(key, model);
		
		if(modelRepositoryHandler != null)
			modelRepositoryHandler.handle(modelRepository);
		
		writeMessage(CommandType.UPDATE_MODEL, key, model);
	}
	
	public void deleteModel(String key) {
    	writeMessage(CommandType.DELETE_MODEL, key);
    }

	public Goal getNewGoal() {
		// Must not be called on the reader thread, since only that thread can fill newGoal and
		// wake this wait.
		synchronized(socket) {
			// Sent under the monitor, so the reply cannot be notified before the wait.
			newGoal = null;
			writeMessage(CommandType.GET_NEW_GOAL); 
			try {
				while (newGoal == null)
					socket.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
		
    	return newGoal;
    }


	public void updateEnvData(HashMap<String, Integer> envData) {
    	writeMessage(CommandType.UPDATE_ENV_DATA, gson.toJson(envData)); 
	}

	public void addGoal (int parent, Goal goal) {
		// The parent id is sent as a decimal string and the goal as its JSON form.
		writeMessage(CommandType.ADD_GOAL, String.valueOf(parent), gson.toJson(goal)); 
	}

	public void updateGoal (Goal goal)  {
		writeMessage(CommandType.UPDATE_GOAL, gson.toJson(goal)); 
	}

	public void addRootGoal(Goal goal) throws RemoteException {
		writeMessage(CommandType.ADD_ROOT_GOAL, gson.toJson(goal)); 
	}

	public void deleteGoal(int parent, int goalId) {
		writeMessage(CommandType.DELETE_GOAL, String.valueOf(parent), String.valueOf(goalId));
	}

	public void deleteGoalWithID(int goalId) {
		writeMessage(CommandType.DELETE_GOAL_WITH_ID, String.valueOf(goalId));
	}
}
