/*
 * Builds plain-text, tab-separated reports from a Network's tasks, routes and shift periods: arc
 * usage counts, task counts per shift, per-node in/out throughput, net flow per shift, and how
 * often identical routes recur. Each report method reads the network's shared fields and returns a
 * string. outputStatistics writes the route-based throughput and flow-vector reports to a file.
 * Shift-indexed lists and period times are read for indices 0 to getNumberOfShifts()-1, so each
 * must hold at least that many entries.
 */
package uk.ac.wellelix.ningboport.planner.statistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;

import uk.ac.wellelix.ningboport.planner.Commodity;
import uk.ac.wellelix.ningboport.planner.Network;
import uk.ac.wellelix.ningboport.planner.Node;
import uk.ac.wellelix.ningboport.planner.Route;
import uk.ac.wellelix.ningboport.planner.Task;

public class StatisticsAnalyzer
    {
    private Network nw;

    public StatisticsAnalyzer(Network nw)
	{
	this.nw = nw;
	}

    public String getArcUsage()
	{
	Vector<Node> nodes = nw.nodes;
	Vector<Task> taskSet = nw.taskSet;

	int nsize = nodes.size();
	// Rows are source node indices and columns are destination indices, so every cmdt.src.index
	// and cmdt.dest.index must lie in 0..nsize-1; several tasks on the same arc each add one.
	int usageMatrix[][] = new int[nsize][nsize];
	
	for(int i=0; i<taskSet.size(); i++)
	    {
	    Commodity cmdt = taskSet.get(i).cmdt;
	    usageMatrix[cmdt.src.index][cmdt.dest.index]++;
	    }

	String out = "-----: arc usage :----\n";
	out += "from\n";
	for(int  i = 0; i<nsize; i++)
	    {
	    // Each row starts with the node's string form; no header row is printed, so columns follow
	    // the order of nw.nodes.
	    out += nodes.get(i)+"\t";
	    for(int j = 0; j<nsize; j++)
		out += usageMatrix[i][j] + "\t";
	    out += "\n";
	    }
	return out;
	}

    public String getTaskCountStatistics()
	{
	int numberOfShifts = nw.getNumberOfShifts();

	Vector<Vector<Commodity>> mandatoryCommodities = nw.mandatoryCommodities;
	Vector<Vector<Commodity>> optionalCommodities = nw.optionalCommodities;

	String out = "----: Task count for each period :----\n";
	out +="\tmandatory\toptional\n";
	for(int i = 0; i<numberOfShifts; i++)
	    {
	    // Periods are printed 1-based, while the vectors are read 0-based.
	    out += i+1;
	    int count = 0;
	    Vector<Commodity> commoditySet = mandatoryCommodities.get(i);
	    int size = commoditySet.size();
	    for( int j=0; j<size; j++ )
		{
		// This sums tasks, not commodities, so a commodity split into three tasks adds 3.
		count += nw.getTasksForCommodity( commoditySet.get(j) ).size();
		}
	    out += "\t"+count;
	    
	    count = 0;
	    commoditySet = optionalCommodities.get(i);
	    size = commoditySet.size();
	    for( int j=0; j<size; j++ )
		count += nw.getTasksForCommodity( commoditySet.get(j) ).size();
	    out += "\t"+count+"\n";
	    }

	return out;
	}

    // include all tasks
    public String getNodeThroughputDeadlineStatistics( Task.sortingMethod method )
	{
	Vector<Node> nodes = nw.nodes;
	Vector<Task> taskSet = nw.taskSet;
	int numberOfShifts = nw.getNumberOfShifts();
	
	String out1 = "";
	String out2 = "";
	String out3 = "";
	String out4 = "";

	// get all tasks and sort them
	Vector<Task> ts = new Vector<Task>();
	ts.addAll(taskSet);
	// The setting is assigned on the Task class, not on this list, so it stays in effect after
	// this method returns.
	Task.sortBy = method;
	Collections.sort(ts);

	for( int i=0; i<nodes.size(); i++)
	    {
	    Node n = nodes.get(i);
	    
	    for( int j=0; j<numberOfShifts; j++ )
		{
		int inTask = 0;
		int outTask = 0;
		int inContainer = 0;
		int outContainer = 0;
		// determine the start time and end time of this period
		Calendar pStart = nw.periodStartTimes[j];
		Calendar pEnd = nw.periodEndTimes[j];
		for( int k=0; k<ts.size(); k++ )
		    {
		    Task t = ts.get(k);
		    Commodity c = t.cmdt;
		    // Both bounds are strict, so a time exactly equal to pStart or pEnd is counted in no
		    // period. With any other sorting method no filter applies, and every task is counted
		    // in every period.
		    if( method==Task.sortingMethod.DEADLINE )
			{
			// keep this task if it falls into this period
			if( !c.deadline.before(pEnd) || !c.deadline.after(pStart) )
			    continue;
			}
		    else if( method==Task.sortingMethod.AVAIL_TIME )
			{
			// keep this task if it falls into this period
			if( !c.availTime.before(pEnd) || !c.availTime.after(pStart) )
			    continue;
			}
		    
		    // record task quantity
		    if( c.src==n )
			{
			// outgoing
			outTask++;
			// A task with a non-null gT counts as two containers, one for each flow unit in
			// FlowVector.
			outContainer++;
			if( t.gT!=null )
			    outContainer++;
			}
		    else if( c.dest==n )
			{
			// incoming
			inTask++;
			inContainer++;
			if( t.gT!=null )
			    inContainer++;
			}
		    }
		// stored statistics
		out1 += inTask+"\t";
		out2 += outTask+"\t";
		out3 += inContainer+"\t";
		out4 += outContainer+"\t";
		}
	    out1 += "\n";
	    out2 += "\n";
	    out3 += "\n";
	    out4 += "\n";
	    }

	return "Node Throughput(Deadline)\n" + out1 + "\n\n" + out2 + "\n\n" + out3 + "\n\n" + out4 + "\n\n";
	}

    /**
     * in Task
     * out Task
     * in Container
     * out Container
     */ 
    public String getNodeThroughputStatistics()
	{
	Vector<Node> nodes = nw.nodes;
	int numberOfShifts = nw.getNumberOfShifts();

	// gather statistics for all periods
	Vector<Vector<Integer>> statistics = new Vector<Vector<Integer>>();
	int nodeQuantity = nodes.size();
	for( int i=0; i<numberOfShifts; i++ )
	    {
	    // for each period
	    Vector<Route> rs = nw.routesOfShifts.get(i);
	    
	    // store this period's statistics
	    Vector<Integer> periodStatistics = new Vector<Integer>();
	    // Each period's vector holds four integers per node, in node order.
	    statistics.add(periodStatistics);
	    
	    for( int j=0; j<nodeQuantity; j++ )
		{
		Node n = nodes.get(j);
		int inTask = 0;
		int outTask = 0;
		int inContainer = 0;
		int outContainer = 0;
		for( int k=0; k<rs.size(); k++ )
		    {
		    Vector<Task> ts = rs.get(k).taskSet;
		    for( int l=0; l<ts.size(); l++ )
			{
			Task t = ts.get(l);
			if( t.cmdt.src==n )
			    {
			    // outgoing
			    outTask++;
			    outContainer++;
			    if( t.gT!=null )
				outContainer++;
			    }
			else if( t.cmdt.dest==n )
			    {
			    // incoming
			    inTask++;
			    inContainer++;
			    if( t.gT!=null )
				inContainer++;
			    }
			}
		    }
		// store statistics
		periodStatistics.add(inTask);
		periodStatistics.add(outTask);
		periodStatistics.add(inContainer);
		periodStatistics.add(outContainer);
		}
	    }

	// format output
	String out1 = "---: Task in :---\n";
	String out2 = "---: Task out :---\n";
	String out3 = "---: Container in :---\n";
	String out4 = "---: Container out :---\n";
	for( int j=0; j<nodeQuantity; j++ )
	    {
	    for( int i=0; i<numberOfShifts; i++ )
		{
		Vector<Integer> periodStatistics = statistics.get(i);
		// For example, node 2 has its in-task count at index 8 and its out-task count at index 9.
		out1 += periodStatistics.get( j*4 ) +"\t";
		out2 += periodStatistics.get( j*4+1 )+"\t";
		out3 += periodStatistics.get( j*4+2 )+"\t";
		out4 += periodStatistics.get( j*4+3 )+"\t";
		}
	    out1 += "\n";
	    out2 += "\n";
	    out3 += "\n";
	    out4 += "\n";
	    }
	
	return out1 + "\n\n" + out2 + "\n\n" + out3 + "\n\n" + out4 + "\n\n";
	}

    /**
     * solution Flow Vector report
     */
    public String getSolutionFlowVectorStatistics()
	{
	String out = "-----: FlowVector(solution) :----\n";
	int numberOfShifts = nw.getNumberOfShifts();
	for(int i = 0; i<numberOfShifts; i++)
	    {
	    out += getShiftFlowVectorStatistics(i);
	    }
	out += "-----: end of FlowVector(solution) :----\n";
	return out;
	}

    public String getShiftFlowVectorStatistics( int shift_index )
	{
	String out = "|----------- "+shift_index+" -----------|\n";

	// fetch all tasks to one list
	Vector<FlowVector> fvv = new Vector<FlowVector>();
	Vector<Route> rs = nw.routesOfShifts.get(shift_index);
	int rs_size = rs.size();
	for(int i = 0; i<rs_size; i++)
	    {
	    Vector<Task> r = rs.get(i).taskSet;
	    int r_size = r.size();
	    for(int j = 0; j<r_size; j++)
		fvv.add( new FlowVector(r.get(j), fvv) );
	    }

	if( fvv.size()==0 )
	    {
	    return out + "Empty\n\n";
	    }

	// first pass, simplification
	// repeatedly consider two flow vectors
	FlowVector f1 = null;
	FlowVector f2 = null;
	// Each pair is merged where possible. Vectors on the same arc are summed, and opposite arcs
	// cancel. Chained arcs a→b and b→c move the smaller flow onto a→c.
	for(int i = 0; i<fvv.size(); i++)	// to compare against
	    {
	    f1 = fvv.get(i);
	    f2 = null;
	    int r = 0;
	    int j = i+1;
	    while( j<fvv.size() )
		{
		f2 = fvv.get(j);
		// now we have two flow vectors
		r = f1.add(f2);
		// A result of 1 or 3 means f1 itself was removed. The i-- together with the loop's i++
		// revisits index i, which now holds the next vector. For example, with [A→B 1, B→C 2], A→C
		// gets flow 1 and B→C keeps 1. A→B is removed, and the scan restarts at index 0.
		if( r==1 || r==3 )
		    {
		    // current base vector becomes different
		    i--;
		    break;
		    }
		else if( r==0 )
		    j++;
		// r==2: the other vector was removed, so index j now holds the next one
		}
	    }
	

	// output result
	int total_imb = 0;
	for(int i=0; i<fvv.size(); i++)
	    {
	    FlowVector fv = fvv.get(i);
	    out += fv+"\n";
	    // Cancelled and merged vectors are gone, so this sums only the flows that remain. The
	    // example above totals 2.
	    total_imb += fv.flow;
	    }
	out += "total:\t"+total_imb+"\n\n";
	
	return out;
	}

    public String getRouteAppearanceRate()
	{
	int numberOfShifts = nw.getNumberOfShifts();

	Vector<Route> allRoutes = new Vector<Route>();
	for(int i=0; i<numberOfShifts; i++)
	    allRoutes.addAll( nw.routesOfShifts.get(i) );

	// Both arrays are sized for the worst case, where every route is unique; uniqueCount never
	// exceeds that size.
	int times[] = new int[allRoutes.size()];
	Route[] route = new Route[allRoutes.size()];
	int uniqueCount = 0;
	while( !allRoutes.isEmpty() )
	    {
	    // compare this route against remaining routes
	    route[uniqueCount] = allRoutes.remove(0);
	    for(int i=0; i<allRoutes.size(); i++)
		{
		if(allRoutes.get(i).geographicallyIdenticalTo( route[uniqueCount] ))
		    {
		    times[uniqueCount]++;
		    allRoutes.remove(i);
		    // Stepping back compensates for remove() shifting later elements left, so no route is
		    // skipped.
		    i--;
		    }
		}
	    uniqueCount++;
	    }

	String res = "========Route appearance rate========\n";
	for( int i=0; i<uniqueCount; i++ )
	    {
	    res += "Route: "+route[i].outputPortSequence();
	    // times counts only the matches beyond the representative, so one is added. A route found
	    // in three shifts prints 3.
	    res += "\t"+(times[i]+1)+"\n";
	    }
	res += "----------------------\n";
	return res;
	}

    public void outputStatistics( String filename )
	{
	try{
	    // A new PrintWriter on a File creates the file or truncates an existing one. If the file
	    // cannot be opened, the stack trace is printed and nothing is written.
	    PrintWriter pw = new PrintWriter( new File(filename) );
	    pw.println( getNodeThroughputStatistics() );
	    pw.println( getSolutionFlowVectorStatistics() );
	    pw.flush();
	    pw.close();
	    }catch( FileNotFoundException e)
	    {	e.printStackTrace();	}
	}

    }
