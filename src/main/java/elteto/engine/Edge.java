package elteto.engine;

import elteto.ast.ASTNode.ESync;
import elteto.taskgraph.TaskGraph;

/**
 * A transition of a template: its compiled guard, synchronisation, update and probability
 * weight (each null when absent) and its target.
 */
class Edge {
	TaskGraph guard;
	TaskGraph sync;
	ESync syncType;
	TaskGraph update;
	TaskGraph probability;
	Location target;
}
