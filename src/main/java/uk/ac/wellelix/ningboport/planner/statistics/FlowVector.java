package uk.ac.wellelix.ningboport.planner.statistics;

import java.util.Vector;

import uk.ac.wellelix.ningboport.planner.Node;
import uk.ac.wellelix.ningboport.planner.Task;

/**
 * A directed flow between two nodes. Each vector keeps the shared list it belongs to, so add() can
 * remove merged vectors from that list directly.
 */
class FlowVector
    {
    private Node node1, node2;

    public int flow;
    private Vector<FlowVector> flowVectors;

    public FlowVector( Task task, Vector<FlowVector> vectors)
	{
	node1 = task.cmdt.src;
	node2 = task.cmdt.dest;
	
	flowVectors = vectors;
	// A task with gT counts as two units, matching the container counts in StatisticsAnalyzer.
	if(task.gT==null)
	    flow = 1;
	else
	    flow = 2;
	}

    public FlowVector( Node from, Node to, Vector<FlowVector> vectors)
	{
	node1 = from;
	node2 = to;
	flow = 0;

	flowVectors = vectors;
	}

    // return null if not found
    private FlowVector get( Node from, Node to )
	{
	int size = flowVectors.size(); 
	for(int i=0; i<size; i++)
	    {
	    FlowVector fv = flowVectors.get(i);
	    // Nodes are matched by reference, not by equals().
	    if( fv.node1==from && fv.node2==to )
		return fv;
	    }
	return null;
	}
	
    
    // return 0 if nothing has changed
    // return 1 if this vector is removed
    // return 2 if other vector is removed
    // return 3 if both vectors are removed
    public int add( FlowVector other )
	{
	int relation = 0;
	FlowVector first = null;
	FlowVector second = null;

	// determine the relation of the two flow vectors
	if( other.node1==node1 && other.node2==node2 )
	    {
	    // same source and same destination
	    relation = 1;
	    }
	else if( other.node1==node2 && other.node2==node1 )
	    {
	    // opposite directions between the same nodes
	    relation = 2;
	    }
	else if( other.node1==node2 )
	    {
	    // chained link
	    first = this;
	    second = other;
	    relation = 3;
	    }
	else if( other.node2==node1 )
	    {
	    // chained link
	    first = other;
	    second = this;
	    relation = 3;
	    }

	FlowVector fv;
	switch( relation )
	    {
	case 1:
	    // same source and same destination
	    flow += other.flow;
	    flowVectors.remove(other);
	    return 2;
	case 2:
	    // opposite directions, cancel out
	    if( flow >= other.flow )
		{
		// Example: flows 3 and 1 leave this vector at 2. Equal flows leave this vector in the list
		// with flow 0.
		flow -= other.flow;
		flowVectors.remove(other);
		return 2;
		}
	    else
		{
		other.flow -= flow;
		flowVectors.remove(this);
		return 1;
		}
	case 3:
	    // first ends where second starts (A->B, B->C), so the smaller flow is rerouted onto A->C.
	    // Example: A->B 3 and B->C 1 give A->C +1, A->B 2, and B->C is removed.
	    fv = get(first.node1, second.node2);
	    if( fv==null )
		{
		// no vector exists yet, create one
		flowVectors.add( new FlowVector( first.node1, second.node2, flowVectors ) );
		// add() appends, so the last element is the vector just created.
		fv = flowVectors.lastElement();
		}
	    
	    if( first.flow > second.flow )
		{
		fv.flow += second.flow;
		first.flow -= second.flow;
		flowVectors.remove(second);
		if( second == this )
		    return 1;
		else
		    return 2;
		}
	    else if( second.flow > first.flow )
		{
		fv.flow += first.flow;
		second.flow -= first.flow;
		flowVectors.remove(first);
		if( first == this )
		    return 1;
		else
		    return 2;
		}
	    else
		{
		// With equal flows, all of it moves to the new link and both inputs go.
		fv.flow += first.flow;
		flowVectors.remove(first);
		flowVectors.remove(second);
		return 3;
		}
	default:	// case 0
	    return 0;
	    }
	}
    
    @Override
    public String toString()
	{
	return "["+node1.id+" "+node2.id+"]\t"+flow;
	}
    }
