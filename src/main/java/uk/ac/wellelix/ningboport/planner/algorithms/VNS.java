package uk.ac.wellelix.ningboport.planner.algorithms;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import uk.ac.wellelix.ningboport.planner.Network;
import uk.ac.wellelix.ningboport.planner.Route;
import uk.ac.wellelix.ningboport.planner.RoutingPlanner;
import uk.ac.wellelix.ningboport.planner.Solution;
import uk.ac.wellelix.ningboport.planner.Task;

public class VNS extends NFunc {
	private Network nw;
	private Solution bestSolution;

	private int tabuLength = 7;
	private boolean tabuEnabled = false;
	private ArrayBlockingQueue<Task> tabuList = new ArrayBlockingQueue<Task>(tabuLength);
	private Vector<Route> currentShift;
	private int currentShiftIndex;
	
	private int twoOpt = 0;
	private int move = 0;
	private int cross = 0;
	private int swap = 0;
	
	private int shakeI;
	
	/**
	 * constructor
	 * 
	 * @param nw
	 *            the network to plan on
	 */
	public VNS(Network nw) {
		super(nw);
		this.nw = nw;
	}

	/**
	 * Verify if the task o is in the tabu list.
	 * @param o - task
	 * @return true if a task with the same commodity id is in the tabu list
	 */
	private boolean isTabu(Task o){
		
		// tabu will not be take into effect if disabled.
		if (!tabuEnabled)
			return false;
		
		Iterator<Task> it = tabuList.iterator();
		while(it.hasNext()) {
			Task t = it.next();
			// Tasks are matched by commodity id, so a tabu task also blocks every other task that
			// carries the same commodity.
			if(t.cmdt.id.equals(o.cmdt.id))
				return true;
		}
		return false;
	}
	
	/**
	 * Add a task to the tabu list.
	 * @param o - task
	 */
	private void addToTabu(Task o){
		if (tabuLength == 0 || tabuEnabled == false)
			return;
		if (isTabu(o))
			return;
		
		// The list is FIFO. When it is full, holding the starting tabuLength, the oldest entry is
		// dropped before the new one is added.
		if (tabuList.remainingCapacity() == 0) {
			tabuList.remove();
		}
		tabuList.offer(o);
	}
	
	/**
	 * Variable neighbourhood search over the routes of each shift.
	 * Applies swap, move, inserting from unassigned tasks, twoOpt and cross
	 * exchange in turn; when none of them improves, the solution is saved if
	 * better and then shaken.
	 * */
	public void run(int maximumSeconds, int maximumShakeTime, int shakeBase, boolean tabuEnabled, boolean firstImprove) {
		System.out.println("=== TS Started ===");
		RoutingPlanner.addToOutput("sec:" + maximumSeconds + " mshaketime: " + maximumShakeTime + 
				" shakebase: " + shakeBase + " ");
		RoutingPlanner.addToOutput(" tabu: " + tabuEnabled + " firstImprove: " + firstImprove + "\n");
		this.tabuEnabled = tabuEnabled;
		
		Calendar eTime = Calendar.getInstance();
		for (int i = 0; i < nw.routesOfShifts.size(); i++) {
			currentShiftIndex = i;
			currentShift = nw.routesOfShifts.elementAt(i);
			// The deadline is pushed forward from the previous shift's deadline, not from now, so
			// time a shift leaves unused carries over. With 60 seconds per shift and shift 0
			// finishing after 30 seconds, shift 1 gets 90 seconds.
			eTime.add(Calendar.SECOND, maximumSeconds);
			int shakeTime = shakeBase;
			Vector<Task> mandatory = nw.getPeriodTaskSet(currentShiftIndex, true);
			Vector<Task> mandatory2 = new Vector<Task>();	
			if (i != nw.routesOfShifts.size()-1)
				mandatory2 = nw.getPeriodTaskSet(currentShiftIndex+1, true);			
			Vector<Task> optional = nw.getPeriodTaskSet(currentShiftIndex, false);
			
			int k=0;
			int shakeBonus = 0;
			// The search for a shift ends when its deadline passes or when the shake count
			// (shakeBase plus shakeBonus) exceeds maximumShakeTime. If the two limits are equal,
			// shakeBonus never grows, so only the deadline ends the search.
			while (Calendar.getInstance().before(eTime) && (shakeBase+shakeBonus) <= maximumShakeTime) { 	
				// Any neighbourhood that improves sends k back to 0, so the cheaper neighbourhoods
				// are retried first. The default branch is reached only when all seven cases find
				// nothing.
				switch (k) {
				case 0:
					if (Double.compare(swap(true, firstImprove), 0) <= 0) {
						k++;
					}
					else {
						k=0;
						swap++;
					}
					break;
				case 1:
					if (Double.compare(move(true, firstImprove), 0) <= 0) {
						k++;
					}
					else {
						k=0;
						move++;
					}
					break;

				case 2:
					if (!insertFromUnassigned(mandatory, firstImprove)) {
						k++;
					}
					else {
						k=0;
					}
					break;
				
				case 3:
					if (!insertFromUnassigned(mandatory2, firstImprove)) {
						k++;
					}
					else {
						k=0;
					}
					break;
				
				case 4:
					if (!insertFromUnassigned(optional, firstImprove)) {
						k++;
					}
					else {
						k=0;
					}
					break;

				case 5:					
					if (Double.compare(twoOpt(true, firstImprove), 0) <= 0) {
						k++;
					}
					else {
						twoOpt++;
						k=0;
					}
					break;
				
				case 6:
					if (Double.compare(crossExchange(true, firstImprove), 0) <= 0) {
						k++;
					}
					else {
						k=0;
						cross++;
					}
					break;
				
				// This is a local optimum. An improving optimum resets the shake type and bonus. A
				// non-improving one rotates shakeI through move, swap and cross exchange (0 to 2)
				// and makes the next shake stronger.
				default:
					if (saveBetterSolution(mandatory, mandatory2, optional)) {					
						shakeI = 0;
						shakeBonus = 0;
					}
					else {
						if (maximumShakeTime != shakeBase)
							shakeBonus++;
						
						shakeI++;
						if (shakeI > 2)
							shakeI = 0;						
						tabuLength++;
					}
					
					// The number of random perturbations applied grows with each optimum that is
					// not better than the best saved one.
					shakeTime = shakeBase+shakeBonus;
					for (int j=0; j<shakeTime; j++)
						shake(mandatory, mandatory2, optional);
					
					k=0;					
					break;
				}
			}

			// load the best solution and save to output; with no local optimum reached yet, the
			// current one is saved first
			if (bestSolution == null)
				saveBetterSolution(mandatory, mandatory2, optional);
			bestSolution.restore();			
			optimizeAllRoutes();
			mandatory = nw.getPeriodTaskSet(currentShiftIndex, true);
			System.out.print("m: " + mandatory.size());
			System.out.println(" OV: " + nw.getShiftObjectiveValues(i));
			nw.returnPeriodTasks(mandatory);
		}
		
				
		bestSolution.restore();
		optimizeAllRoutes();
		RoutingPlanner.addToOutput("finish time: " + Calendar.getInstance().getTime() + "\n");
		RoutingPlanner.addToOutput("twoOpt" + twoOpt + " move " + move + " cross " + cross + " swap " + swap);
	}
		
	// test the order of insertion  
	public void run2(int maximumSeconds, int maximumShakeTime, int shakeBase, boolean tabuEnabled, boolean firstImprove) {
		System.out.println("=== TS(Test)Started ===");
		this.tabuEnabled = tabuEnabled;
		
		for (int i = 0; i < nw.routesOfShifts.size(); i++) {
			currentShiftIndex = i;
			currentShift = nw.routesOfShifts.elementAt(i);
			Vector<Task> mandatory = nw.getPeriodTaskSet(currentShiftIndex, true);
			Vector<Task> mandatory2 = new Vector<Task>();	
			if (i != nw.routesOfShifts.size()-1)
				mandatory2 = nw.getPeriodTaskSet(currentShiftIndex+1, true);			
			Vector<Task> optional = nw.getPeriodTaskSet(currentShiftIndex, false);
			
			int k=0;
			boolean run = true;
			while (run) { 	
				switch (k) {
				case 0:
					if (Double.compare(twoOpt(true, firstImprove), 0) <= 0) {
						k++;
					}
					else {
						k=0;
					}
					break;
				
				case 1:
					if (Double.compare(crossExchange(true, firstImprove), 0) <= 0) {
						k++;
					}
					else {
						k=0;
					}
					break;
					
				case 2:
					if (Double.compare(swap(true, firstImprove), 0) <= 0) {
						k++;
					}
					else {
						k=0;
					}
					break;
				
				case 3:
					if (Double.compare(move(true, firstImprove), 0) <= 0) {
						k++;
					}
					else {
						k=0;
					}
					break;

				case 4:
					if (!insertFromUnassigned(mandatory, firstImprove)) {
						k++;
					}
					else {
						k=0;
					}
					break;
					
				case 5:
					if (!insertFromUnassigned(mandatory2, firstImprove)) {
						k++;
					}
					else {
						k=0;
					}
					break;
				
				case 6:
					if (!insertFromUnassigned(optional, firstImprove)) {
						k++;
					}
					else {
						k=0;
					}
					break;		
					
				default:
					saveBetterSolution(mandatory, mandatory2, optional);	
					run = false;
					break;
				}
			}

			// load the best solution and save to output				
			bestSolution.restore();			
			optimizeAllRoutes();
			mandatory = nw.getPeriodTaskSet(currentShiftIndex, true);
			System.out.print("m: " + mandatory.size());
			nw.returnPeriodTasks(mandatory);
			System.out.println(" OV: " + nw.getShiftObjectiveValues(i));			
		}
				
		bestSolution.restore();
		optimizeAllRoutes();
	}
	
	public int taskCount(Vector<Task> mandatory, Vector<Task> mandatory2,	Vector<Task> optional) {
		Vector<Task> n = new Vector<Task>();
		n.addAll(mandatory);
		n.addAll(mandatory2);
		n.addAll(optional);
		
		int c=0;
		for (int i = 0; i < n.size(); i++) {
			// A task with a gT counts as two tasks, and one without counts as one.
			if (n.get(i).gT == null)
				c++;
			else
				c+=2;
		}
		return c;
	}
	
	private boolean saveBetterSolution(Vector<Task> m1,	Vector<Task> m2, Vector<Task> o) {
		Vector<Task> otherTasks = new Vector<Task>();
		otherTasks.addAll(m1);
		otherTasks.addAll(m2);
		otherTasks.addAll(o);		

		Solution currentSolution = new Solution(nw, otherTasks);
		// The first call always stores the solution and reports an improvement. The printed shakeI
		// or "." is only progress output.
		if (bestSolution == null) {
			bestSolution = currentSolution;
		} else if (currentSolution.betterThan(bestSolution)) {
			System.out.print(shakeI);
			bestSolution = currentSolution;
		} else {
			System.out.print(".");
			return false;
		}
		return true;
	}
	
	/**
	 * In our problem, we can not swap pickup and corresponding drop task.
	 * Therefore, at the pair level, using swap is equivalent to using move.
	 * */
	private double swap(boolean descend, boolean firstImprove) {
		
		Vector<Route> routes = new Vector<Route>();
		int si = currentShiftIndex > 0 ? currentShiftIndex : 0;		
		int numberOfShifts = nw.getNumberOfShifts();
		// The candidate routes come from the current shift and the two shifts after it.
		while (si < currentShiftIndex+3 && si < numberOfShifts) {
			routes.addAll(nw.routesOfShifts.get(si));
			si ++;
		}
		int numberOfRoutes  = routes.size();

		// r1 stores routes that can improve the ot by swapping tasks
		Vector<Route> r1 = new Vector<Route>();  
		// r2 stores routes that can improve the ot by swapping tasks with r1
		Vector<Route> r2 = new Vector<Route>();
		// index1 and index2 store the index of task one and task two 
		// for swapping
		Vector<Integer> index1 = new Vector<Integer>();
		Vector<Integer> index2 = new Vector<Integer>();
		
 
		//  empty distance before swapping
		double cr_ed; 
		//  empty distance variation of the route new solution
		double edReduce;
		//  positive edReduce
		double bestEdReduce = 0;
		
		for (int i=0; i<numberOfRoutes; i++){
			Route routeI = routes.elementAt(i);
			int routeILength = routeI.taskSet.size(); 
			routeI.check();
			cr_ed=routeI.emptyDistance 
					+ routeI.softTimeWindowPenalty;				
			for (int j=0; j<routeILength; j++){

				// if the current task is frozen, skip
				if(routeI.taskSet.get(j).freezed()) continue;
				if (isTabu(routeI.taskSet.elementAt(j)))
					continue;

				// the selected task is swapped with tasks of route i and the following routes
				for (int k=i; k<numberOfRoutes; k++) {
					Route routeK = routes.elementAt(k);
					int routeKLength = routeK.taskSet.size();	
					routeK.check();
					double sr_ed=routeK.emptyDistance 
							+ routeK.softTimeWindowPenalty;
					
					// On the same route, only later positions are paired, so each pair is tried
					// once and a task is never swapped with itself.
					int l = k==i ? j+1 : 0;
					for (; l<routeKLength; l++) {
						// if the current task is frozen, skip
						if(routeK.taskSet.get(l).freezed()) continue;
						if (isTabu(routeK.taskSet.elementAt(l)))
							continue;
						// Tasks of the same commodity are never swapped, which keeps a pickup and
						// its drop from trading places.
						if(routeI.taskSet.elementAt(j).cmdt.id.equals(
								routeK.taskSet.elementAt(l).cmdt.id))
							continue;
						// swap task j of route i with task l of route k
						if(swapTask(routeI, j, routeK, l, false)){

							// The route fields are read right after the trial call, so they must
							// then hold the post-swap values. The reduction is measured in
							// emptyDistance plus softTimeWindowPenalty. For example, 10+2 before
							// and 9+0 after gives 3. When both tasks are on one route, that route
							// is counted only once.
							edReduce = cr_ed - routeI.emptyDistance 
									- routeI.softTimeWindowPenalty;
							if(i!=k){
								edReduce += sr_ed - routeK.emptyDistance 
										- routeK.softTimeWindowPenalty;
							}
							
							if(descend){ // the descend mode, will find the largest 					
								if(Double.compare(edReduce, bestEdReduce)>0) {
									if(firstImprove){
										swapTask(routeI, j, routeK, l, true);
										return edReduce;
									}else{
										bestEdReduce=edReduce;
										// Each new best is put at index 0, so index 0 always holds
										// the best move found so far.
										r1.add(0, routeI);
										r2.add(0, routeK);
										index1.add(0, j);
										index2.add(0, l);							
									}						
								}
							}else{ // search randomly
								// In random mode, any change counts as a candidate, including one
								// that makes things worse. That is what lets a shake leave a local
								// optimum.
								if(Double.compare(edReduce, 0)!=0){
									r1.add(routeI);
									r2.add(routeK);
									index1.add(j);
									index2.add(l);
								}
							}
						}
						// Once the route check reports an error at this position, the remaining
						// positions of that route are not tried.
						if(routeK.lastRouteCheckError == l) break;
					}
				}
			}
		}
		
		if(descend){  
			if(Double.compare(bestEdReduce, 0)>0){
				addToTabu(r1.get(0).taskSet.get(index1.get(0)));
				addToTabu(r2.get(0).taskSet.get(index2.get(0)));
				swapTask(r1.get(0), index1.get(0), 
						r2.get(0), index2.get(0), true);
			}
			return bestEdReduce;

		}else{ // if not descend search, return a randomly selected swap operation

			// -1 means no candidate was found. The shake only treats results above 0 as applied.
			if(r1.size()==0) return -1;
			Random rg = new Random();
			int n = rg.nextInt(r1.size());
			addToTabu(r1.get(n).taskSet.get(index1.get(n)));
			addToTabu(r2.get(n).taskSet.get(index2.get(n)));
			swapTask(r1.get(n), index1.get(n), 
					r2.get(n), index2.get(n), true);
			return 1;
		}
	}	

	/**
	 *  descend_mode true means continuous search in descend mode,
	 * false means random search 
	 * 	
	 * Move a task from route A to route B or within route A
	 * */
	private double move(boolean descend_mode, boolean firstImprove) {

		// routes of the current shift and the following shifts
		Vector<Route> routes = new Vector<Route>();
		int si = currentShiftIndex > 0 ? currentShiftIndex : 0;
		
		int numberOfShifts = nw.getNumberOfShifts();
		while (si < currentShiftIndex+3 && si < numberOfShifts) {
			routes.addAll(nw.routesOfShifts.get(si));
			si ++;
		}
		// number of routes
		int r_size = routes.size();

		// route1 stores the route that can improve by 
		// moving a task to another route
		// route2 stores the route that the task of route1 is 
		// moved to
		// index1 stores the index of a task in route1 that can be moved 
		// from route1
		// index2 stores the inserted position of the task in route2


		Vector<Route> route1 = new Vector<Route>();  
		Vector<Route> route2 = new Vector<Route>();
		Vector<Integer> index1 = new Vector<Integer>();
		Vector<Integer> index2 = new Vector<Integer>();
		
		//  empty distance before swapping
		double cr_ed;
		
		//  the empty distance of another route before insert the removed task to it
		double ir_ed;
		
		//  empty distance variation of the route new solution
		double edReduce;
		//  positive edReduce
		double bestEdReduce = 0;
		 

		// the size of the current route
		int cr_size;

		// r1 represents a given sub-route r2 represents a route for insertion
		for(int i=0; i<r_size; i++){  
			Route currentRoute = routes.elementAt(i);
			cr_size = currentRoute.taskSet.size();
			currentRoute.check();
			cr_ed = currentRoute.emptyDistance 
					+ currentRoute.softTimeWindowPenalty;
			for (int j=0; j<cr_size; j++) {	

				// if the current task is frozen, skip
				if(currentRoute.taskSet.elementAt(j).freezed()) continue;
				if (isTabu(currentRoute.taskSet.elementAt(j)))
					continue;

				for (int k=0; k<r_size; k++) {
					Route insertRoute = routes.elementAt(k);
					int ir_size = insertRoute.taskSet.size();
					insertRoute.check();
					ir_ed = insertRoute.emptyDistance 
							+ insertRoute.softTimeWindowPenalty;

					// A task may only be inserted before a non-frozen task or at the end, so
					// nothing is ever placed in front of a frozen task.
					for (int l=0; l<=ir_size; l++){						
						// insert before a task that is not frozen, or at the end of the route
						if(
								!(l==ir_size
								|| !insertRoute.taskSet.get(l).freezed())
						) continue;
						
						if(moveTask(currentRoute, j, insertRoute, l, false)){ 

							edReduce = cr_ed - currentRoute.emptyDistance 
									- currentRoute.softTimeWindowPenalty;
							if(i!=k){
								edReduce += ir_ed - insertRoute.emptyDistance 
										- insertRoute.softTimeWindowPenalty;
							}

							if(descend_mode){ // the descend mode, will find the largest 						
								if(Double.compare(edReduce, bestEdReduce)>0) {
									if(firstImprove){
										moveTask(currentRoute, j, insertRoute, l, true);									
										return edReduce;
									}else{
										bestEdReduce=edReduce;
										route1.add(0, currentRoute);
										route2.add(0, insertRoute);
										index1.add(0, j);
										index2.add(0, l);
									}
								}
							}else{ //random search
								if(Double.compare(edReduce, 0)!=0){
									route1.add(currentRoute);
									route2.add(insertRoute);
									index1.add(j);
									index2.add(l);
								}
							}

						}
						// The scan stops at the position where the check failed, or when the check
						// reports -1.
						if(insertRoute.lastRouteCheckError == l 
								|| insertRoute.lastRouteCheckError == -1) 
							break;
					}
				}
			}
		}

		if(descend_mode){
			if(Double.compare(bestEdReduce, 0)>0){
				addToTabu(route1.get(0).taskSet.elementAt(index1.get(0)));				
				moveTask(route1.get(0), index1.get(0), 
						route2.get(0), index2.get(0),  true);	
			}
			return bestEdReduce;
		}else{
			if(route1.size()==0) return -1;
			Random rg = new Random();
			int n = rg.nextInt(route1.size());
			addToTabu(route1.get(n).taskSet.get(index1.get(n)));
			moveTask(route1.get(n), index1.get(n), 
					route2.get(n), index2.get(n), true);
			return 1;
		}

	}
	
	private boolean insertFromUnassigned(Vector<Task> unassigned, boolean firstImprove){		
		int ta_size = unassigned.size();
		int rsize = currentShift.size();
		Vector<Route> r = new Vector<Route>();
		Vector<Integer> slot = new Vector<Integer>();
		Vector<Task> ta = new Vector<Task>();
		double EmptyRatePlusOHPrice;
		// The starting value is far below any real decrease, so the first feasible insertion
		// always counts as an improvement.
		double BestEmptyRateDecrease = -99999999999999.0;
		
		for(int k=0;k<ta_size;k++){		
			
			// skip task that is in tabu list
			Task t = unassigned.get(k);
			if (isTabu(t))
				continue;
			
			for (int i=0; i<rsize; i++){
				Route croute = currentShift.get(i);
					
				int cr_size = croute.taskSet.size();
				croute.check();
				// The score is (empty distance + penalty) per unit of loaded distance. For
				// example, 20/40 = 0.5 before and 24/60 = 0.4 after gives a decrease of 0.1, which
				// favours insertions that add loaded distance.
				EmptyRatePlusOHPrice=(croute.emptyDistance+croute.softTimeWindowPenalty)
						/croute.loadedDistance;
				for (int j=0; j<= cr_size; j++){
					if(!(j==cr_size || !croute.taskSet.get(j).freezed())) continue;						
					// Each trial insertion is undone below, the task going back to index k. Only
					// positions where check() returns more than 0 and that beat the best so far are
					// recorded, so index 0 holds the best.
					croute.insert(k, j, unassigned);
					if(croute.check()>0){									
						double emptyRateDecrease = EmptyRatePlusOHPrice 
								- (croute.emptyDistance + croute.softTimeWindowPenalty)/croute.loadedDistance ;
						if(Double.compare(emptyRateDecrease, BestEmptyRateDecrease)>0){
							// Returning here skips the remove, so the trial insertion stays in the
							// route as the applied move.
							if(firstImprove)
								return true;
							BestEmptyRateDecrease=emptyRateDecrease;

							r.add(0, croute);
							slot.add(0, j);
							ta.add(0, t);
						}
					}					
					unassigned.add(k, croute.taskSet.remove(j));
					if(croute.lastRouteCheckError==j || croute.lastRouteCheckError == -1)
						break;
				}					
			}
		}
		if(r.size()==0)
			return false;
		addToTabu(ta.get(0));
		r.get(0).insert(unassigned.indexOf(ta.get(0)), slot.get(0), unassigned);
		return true;
	}

	/**
	 * Exchange the tails of two routes of the current and neighbouring shifts.
	 * 
	 */
	private double twoOpt(boolean descend, boolean firstImprove) {
		// Two-opt and cross exchange consider the previous, current and next shift, unlike swap
		// and move, which look forward.
		Vector<Route> routes = new Vector<Route>();
		routes.addAll(currentShift);
		if (currentShiftIndex > 0)
			routes.addAll(nw.routesOfShifts.get(currentShiftIndex-1));
		
		int numberOfShifts = nw.getNumberOfShifts();
		if (currentShiftIndex < numberOfShifts-1)
			routes.addAll(nw.routesOfShifts.get(currentShiftIndex+1));

		double bestEdReduce=0; 
		Vector<Route> r1v = new Vector<Route>();
		Vector<Route> r2v = new Vector<Route>();
		Vector<Integer> slot1 = new Vector<Integer>();
		Vector<Integer> slot2 = new Vector<Integer>();

		int numberOfRoutes  = routes.size();
		for(int i=0; i<numberOfRoutes; i++){
			Route r1 = routes.get(i);		
			int taskSetSize1 = r1.taskSet.size();
			// Cut points run from 2 to size-3, so a route needs at least four tasks to have any
			// cut point.
			if(taskSetSize1<4) // should have more than a task, not counting depot
				continue;
			r1.check();
			double ed1 = r1.emptyDistance + r1.softTimeWindowPenalty;
			for(int j=i+1; j<numberOfRoutes; j++){
				Route r2 = routes.get(j);				
				int taskSetSize2 = r2.taskSet.size();
				if(taskSetSize2<4) // should have more than a task, not counting depot
					continue;
				
				r2.check();
				double ed2 = r2.emptyDistance + r2.softTimeWindowPenalty;
				// The first two and last two tasks always stay in place.
				for (int k=2;k<taskSetSize1-2; k++) { // skip the first two and last two tasks
					if (r1.taskSet.get(k).freezed()) continue;
					if (isTabu(r1.taskSet.get(k)))
						continue;
					
					for (int l=2;l<taskSetSize2-2; l++) {
						if (r2.taskSet.get(l).freezed()) continue;
						if (isTabu(r2.taskSet.get(l)))
							continue;
						if(twoOpt(r1, k, r2, l, false)){
							double edReduce = ed1+ed2 -(r1.emptyDistance 
									+ r1.softTimeWindowPenalty
									+ r2.emptyDistance 
									+ r2.softTimeWindowPenalty); 
							if(descend){
								if(Double.compare(edReduce, bestEdReduce)>0){
									if(firstImprove) {
										twoOpt(r1, k, r2, l, true);
										return edReduce;
									}
									r1v.add(0, r1);
									r2v.add(0, r2);
									slot1.add(0, k);
									slot2.add(0, l);
									bestEdReduce=edReduce;
								}
							}else{
								if(Double.compare(edReduce, 0)!=0){
									r1v.add(r1);
									r2v.add(r2);
									slot1.add(k);
									slot2.add(l);
								}
							}
						}
					}
				}
			}
		}

		if(descend){
			if(Double.compare(bestEdReduce, 0)>0){
				twoOpt(r1v.get(0), slot1.get(0), r2v.get(0), slot2.get(0), true);
			}
			return bestEdReduce;
		}else{		
			// Here an empty candidate set returns 0, not -1. Either way, shake sees no change.
			if(r1v.size()==0) return 0;
			Random rg = new Random();
			int n = rg.nextInt(r1v.size());
			twoOpt(r1v.get(n), slot1.get(n), r2v.get(n), slot2.get(n), true);
			return 1;
		}
	}

	/**
	 * cross exchange
	 * from1 and length1 mean a section of r1 that should be exchanged
	 */	
	public double crossExchange(boolean descend, boolean firstImprove) {
		Vector<Route> routes = new Vector<Route>();
		routes.addAll(currentShift);
		if (currentShiftIndex > 0)
			routes.addAll(nw.routesOfShifts.get(currentShiftIndex-1));
		
		int numberOfShifts = nw.getNumberOfShifts();
		if (currentShiftIndex < numberOfShifts-1)
			routes.addAll(nw.routesOfShifts.get(currentShiftIndex+1));

		double bestEdReduce=0;
		Vector<Route> r1v = new Vector<Route>();
		Vector<Route> r2v = new Vector<Route>();
		Vector<Integer> from1v = new Vector<Integer>();
		Vector<Integer> length1v = new Vector<Integer>();
		Vector<Integer> from2v = new Vector<Integer>();
		Vector<Integer> length2v = new Vector<Integer>();

		int routesSize = routes.size();

		for(int i=0; i<routesSize; i++){
			Route r1 = routes.get(i);
			int r1length = r1.taskSet.size();
			// at least three tasks in the route
			if(r1length<3) continue; 
			
			r1.check();
			double ed1 = r1.emptyDistance + r1.softTimeWindowPenalty;
			for(int j=i+1; j<routesSize; j++){
				Route r2 = routes.get(j);
				int r2length = r2.taskSet.size();				
				// at least three tasks in the route
				if(r2length<3) continue; 
				r2.check();
				double ed2 = r2.emptyDistance + r2.softTimeWindowPenalty;
				// Segments of 2 or 3 consecutive tasks, starting at any position, are exchanged
				// between the two routes. This is why each route needs at least three tasks.
				for (int from1 = 0; from1 + 2 <= r1length; from1++)
					for (int length1 = 2; length1 < 4 && from1 + length1 <= r1length; length1++)
					// only exchange a portion of r1 to another route
						for (int from2 = 0; from2 + 2 <= r2length; from2++)
							for (int length2 = 2; length2 < 4 && from2+length2 <= r2length; length2++)
							// only exchange a portion of r2 to another route
								if(cross(r1, from1, length1, r2, from2, length2, false)){ 
									double edReduce = ed1+ed2 
											-(r1.emptyDistance 
											+ r1.softTimeWindowPenalty
											+ r2.emptyDistance + r2.softTimeWindowPenalty);
									if(descend){
										if(Double.compare(edReduce, bestEdReduce)>0){
											if(firstImprove){ 
												cross(r1, from1, length1, r2, from2, length2, true);								
												return edReduce;
											}
											bestEdReduce=edReduce;
											r1v.add(0, r1);
											r2v.add(0, r2);
											from1v.add(0, from1);
											from2v.add(0, from2);
											length1v.add(0, length1);
											length2v.add(0, length2);		
										}
									}else{
										if(Double.compare(edReduce, 0)!=0){
											r1v.add(r1);
											r2v.add(r2);
											from1v.add(from1);
											from2v.add(from2);
											length1v.add(length1);
											length2v.add(length2);
										}
									}
								}
			}
		}

		if(descend){
			if(Double.compare(bestEdReduce, 0)>0){
				cross(r1v.get(0), from1v.get(0), length1v.get(0), 
						r2v.get(0), from2v.get(0), length2v.get(0), true);
			}
			return bestEdReduce;
		}else{		
			if(r1v.size()==0) return 0;
			Random rg = new Random();
			int n = rg.nextInt(r1v.size());
			cross(r1v.get(n), from1v.get(n), length1v.get(n), 
					r2v.get(n), from2v.get(n), length2v.get(n), true);
			return 1;
		}
	}
		
	/**
	 * The returned value tells whether a random move was applied. Callers may ignore it, so a
	 * shake can silently do nothing.
	 */
	private boolean shake(Vector<Task> mandatory,	Vector<Task> mandatory2, Vector<Task> optional) {
		switch (shakeI) {
		case 0:
			if (move(false, false)>0){
				return true;
			}
			break;
		case 1:
			if (swap(false, false)>0){
				return true;
			}
			break;
		case 2:
			if (Double.compare(crossExchange(false, false), 0)>0){
				return true;
			}
			break;				
		default:
			System.out.println("Invalid shakeI");
			break;
		}
		return false;
	}
}
