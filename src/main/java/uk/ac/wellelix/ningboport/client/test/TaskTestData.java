/*
 * Builds one fixed task update for a given session and hands it to Global as the pending update
 * list. The task takes the session's driver and vehicle and carries one commodity between two
 * placeholder nodes, wrapped as a single add action.
 */
package uk.ac.wellelix.ningboport.client.test;

import java.util.ArrayList;
import java.util.Calendar;

import uk.ac.wellelix.ningboport.network.model.XMLSession;
import uk.ac.wellelix.ningboport.network.model.XMLTask;
import uk.ac.wellelix.ningboport.planner.Commodity;
import uk.ac.wellelix.ningboport.planner.Node;
import uk.ac.wellelix.ningboport.planner.Task;
import uk.ac.wellelix.ningboport.server.datamgr.SingleUpdateManager;
import uk.ac.wellelix.ningboport.server.datamgr.UpdateManager;
import uk.ac.wellelix.ningboport.server.var.Global;

/**
 * For task updates test
 * */
public class TaskTestData {
	public static void generateTestData(XMLSession s){
		// Each call passes a new one-element list to Global.setUpdateTasks, so the session's
		// UpdateManager is the only entry.
		ArrayList<UpdateManager> updateTasks = new ArrayList<UpdateManager>();
		UpdateManager um = new UpdateManager(s);
		
		Task t = new Task();
		t.driver = s.getDriverName();
		t.vehicleID = s.getVehicleID();
		// Start and finish are both read from the current clock, so the task spans almost no time.
		t.startT = Calendar.getInstance();
		t.finishT = Calendar.getInstance();
		
		Node src = new Node("sss", 1, 1);
		Node dest = new Node("ddd", 1, 1);
		
		Commodity c = new Commodity("DeclareID", Calendar.getInstance(),
				Calendar.getInstance(), src ,dest, 6, 8);
		
		t.cmdt = c;
		
		SingleUpdateManager singleUpdate = new 
				SingleUpdateManager(XMLTask.Action.add, t);
		
		ArrayList<SingleUpdateManager> sl = new ArrayList<SingleUpdateManager>();
		sl.add(singleUpdate);
		// The session's update holds just this one add action.
		um.setTask(sl);
		
		updateTasks.add(um);
		Global.setUpdateTasks(updateTasks);
	}
}
