/*
 * Computes four-way focus links between rectangular nodes by handing their bounds to a native
 * routine. The constructor numbers the caller's nodes by list position and makes itself their
 * owner. getPlan or doPlan(int) then copies each node into two parallel-array FocusNodeArray
 * buffers. It passes the bounds of the first buffer and the neighbor arrays of the second to the
 * native doPlan, together with the lines value. Afterwards the nodes list is refilled from the
 * second buffer, so each node stores north, south, east and west as list indices that
 * FocusNode.getNeighbor resolves through its owner.
 */
package com.ixverix.javautilities;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FocusNavPlanner {
	private static final String TAG = "SQ-FocusNavPlan";

	/**
	 * Builds a planner over the nodes and runs the plan at once. It returns null when planning
	 * fails, for example with a null or empty list, because a count of zero cannot be prepared.
	 */
	public static FocusNavPlanner getPlan(List<FocusNode> nodes, int lines) {
		FocusNavPlanner plan = new FocusNavPlanner(nodes);
		if(!plan.doPlan(lines)) {
			Log.e(TAG, "Failed to do plan!");
			return null;
		}

		return plan;
	}

	/**
	 * Each node's context becomes its index in the list, so neighbor contexts are list positions
	 * and list order must not change. The caller's node objects are modified in place and owned by
	 * this planner. A null list yields an empty planner.
	 */
	public FocusNavPlanner(List<FocusNode> nodes) {
		if (nodes != null) {
			for (int x = 0; x != nodes.size(); x++) {
				nodes.get(x).setContext(x);
				nodes.get(x).setOwner(this);
				this.nodes.add(nodes.get(x));
			}
		}
	}

	/**
	 * Float bounds given by four edges; width and height are plain differences, so they go
	 * negative when the edges are swapped.
	 */
	public static class FocusRect {
		private float left, top, right, bottom;

		public FocusRect(float left, float top, float right, float bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		public FocusRect(Rect rect) {
			left = rect.left;
			top = rect.top;
			right = rect.right;
			bottom = rect.bottom;
		}

		public FocusRect() {
			left = 0f;
			top = 0f;
			right = 0f;
			bottom = 0f;
		}

		public float getLeft() { return left; }
		public void setLeft(float left) { this.left = left; }
		public float getTop() { return top; }
		public void setTop(float top) { this.top = top; }
		public float getRight() { return right; }
		public void setRight(float right) { this.right = right; }
		public float getBottom() { return bottom; }
		public void setBottom(float bottom) { this.bottom = bottom; }
		public float getWidth() { return (right - left); }
		public float getHeight() { return (bottom - top); }

		/**
		 * The int casts truncate toward zero, so edges of 10.7 and -2.9 become 10 and -2.
		 */
		public Rect getBounds() {
			return new Rect((int)left, (int)top, (int)right, (int)bottom);
		}

		@Override
		public String toString() {
			String string = "\nRect:\n";
			string += "\nLeft:\n" + left;
			string += "\nTop:\n" + top;
			string += "\nRight:\n" + right;
			string += "\nBottom\n" + bottom;
			string += "\n";
			return string;
		}
	} //FocusRect

	/**
	 * A planning node holds its own bounds, its index in the owner's list as context, and each
	 * neighbor as another node's context, with INVALID_CONTEXT meaning no neighbor in that
	 * direction.
	 */
	public static class FocusNode {
		public static final int INVALID_CONTEXT = -1;
		private int context;
		private final FocusRect rect;
		private int north, south, east, west;
		/**
		 * Set by the planner; without it getNeighbor cannot resolve contexts and returns null.
		 */
		private FocusNavPlanner owner = null;

		public FocusNode(FocusRect rect) {
			context = INVALID_CONTEXT;
			this.rect = rect;

			north = INVALID_CONTEXT;
			south = INVALID_CONTEXT;
			east = INVALID_CONTEXT;
			west = INVALID_CONTEXT;
		}

		public void setOwner(FocusNavPlanner owner) {
			this.owner = owner;
		}

		public FocusNavPlanner getOwner() {
			return owner;
		}

		public void setContext(int context) {
			this.context = context;
		}

		public int getContext() {
			return context;
		}

		public FocusRect getRect() {
			return rect;
		}

		public int getNorth() { return north; }
		public int getSouth() { return south; }
		public int getEast() { return east; }
		public int getWest() { return west; }

		/**
		 * Stores the value as given with no range check; getNeighbor later treats anything outside
		 * the owner's list as no neighbor.
		 */
		public void setNeighborContext(Neighbor index, int context) {
			switch (index) {
				case NORTH:
					north = context;
					break;
				case SOUTH:
					south = context;
					break;
				case EAST:
					east = context;
					break;
				case WEST:
					west = context;
					break;
				default:
					break;
			}
		}

		/**
		 * A null neighbor leaves the current link unchanged rather than clearing it. Only the
		 * neighbor's context at this moment is stored, so a later setContext on that node is not
		 * followed.
		 */
		public void setNeighbor(Neighbor index, FocusNode neighbor) {
			if (neighbor == null) {return;}
			int context = neighbor.getContext();
			switch (index) {
				case NORTH:
					north = context;
					break;
				case SOUTH:
					south = context;
					break;
				case EAST:
					east = context;
					break;
				case WEST:
					west = context;
					break;
				default:
					break;
			}
		}

		public int getNeighborContext(Neighbor index) {
			switch(index) {
				case NORTH:
					return getNorth();
				case SOUTH:
					return getSouth();
				case EAST:
					return getEast();
				case WEST:
					return getWest();
				default:
					return INVALID_CONTEXT;
			}
		}

		/**
		 * Resolves the stored context against the owner's current list, so the result is whatever
		 * node sits at that index now.
		 */
		public FocusNode getNeighbor(Neighbor index) {
			if (owner == null) {return null;}
			int neighborContext = getNeighborContext(index);
			List<FocusNode> ownerNodes = owner.getNodes();
			//No neighbor in this direction
			if (neighborContext < 0 || neighborContext >= ownerNodes.size()) {return null;}
			return ownerNodes.get(neighborContext);
		}

		/**
		 * Expects one value per Neighbor in declaration order (north, south, east, west); a null
		 * array or any other length is ignored and nothing changes.
		 */
		public void setNeighborContexts(int[] context) {
			if (context == null) {return;}
			Neighbor[] indices = Neighbor.values();

			if (indices.length != context.length) {return;}

			for (int x = 0; x != context.length; x++) {
				setNeighborContext(indices[x], context[x]);
			}
		}

		public void setNeighbors(FocusNode[] neighbors) {
			if (neighbors == null) {return;}
			Neighbor[] indices = Neighbor.values();

			if (indices.length != neighbors.length) {return;}

			for (int x = 0; x != neighbors.length; x++) {
				setNeighbor(indices[x], neighbors[x]);
			}
		}

		public int[] getNeighborContexts() {
			Neighbor[] indices = Neighbor.values();
			int length = indices.length;
			int[] context = new int[length];

			for (int x = 0; x != length; x++) {
				context[x] = getNeighborContext(indices[x]);
			}

			return context;
		}

		/**
		 * Entries are null for directions with no neighbor, or for every direction when the node
		 * has no owner.
		 */
		public FocusNode[] getNeighbors() {
			Neighbor[] indices = Neighbor.values();
			int length = indices.length;
			FocusNode[] neighbors = new FocusNode[length];

			for (int x = 0; x != length; x++) {
				neighbors[x] = getNeighbor(indices[x]);
			}

			return neighbors;
		}

		/**
		 * The declaration order fixes the positions in the neighbor arrays built or read through
		 * values(), so reordering the constants changes what those arrays mean.
		 */
		public enum Neighbor {
			NORTH,
			SOUTH,
			EAST,
			WEST,
		}

		@Override
		public String toString() {
			String string = "\nNode:\n";
			string += "\nRect:\n";
			if (rect != null) {
				string += "\n";
				string += rect.toString();
				string += "\n";
			} else {
				string += "\nNULL\n";
			}
			string += "\nNorth:\n" + north;
			string += "\nSouth:\n" + south;
			string += "\nEast:\n" + east;
			string += "\nWest:\n" + west;
			string += "\n";
			return string;
		}
	} //FocusNode

	/**
	 * Fixed-size indexed storage for planner elements; prepare allocates room for count elements
	 * and must succeed before getAt or setAt are used.
	 */
	public static abstract class FocusArray<T> {
		public abstract int getCount();
		public abstract boolean prepare(int count);
		public abstract T getAt(int index);
		public abstract void setAt(int index, T element);

		@Override
		public String toString() {
			String string = "\nArray:\n";

			int count = getCount();
			if (count == 0) {
				string += "\nNULL\n";
			} else {
				for (int x = 0; x != count; x++) {
					T element = getAt(x);

					string += "\n" + x + ":\n";
					if (element != null) {
						string += "\n";
						string += element.toString();
						string += "\n";
					} else {
						string += "\nNULL\n";
					}
				}
			}

			return string;
		}
	}

	/**
	 * Keeps rectangles as four parallel float arrays, one slot per index, so the edges can be
	 * passed as plain arrays to the native planner.
	 */
	public static class FocusRectArray extends FocusArray<FocusRect> {
		private float[] left = null, top = null, right = null, bottom = null;
		private int count = 0;

		/**
		 * Rejects zero or negative counts; otherwise it replaces any earlier arrays with fresh
		 * zero-filled ones.
		 */
		public boolean prepare(int count) {
			if (count <= 0) {return false;}
			left = new float[count];
			top = new float[count];
			right = new float[count];
			bottom = new float[count];
			this.count = count;
			return true;
		}

		/**
		 * These return the live arrays, so writes through them change the stored rectangles.
		 */
		public float[] getLeft() {return left;}
		public float[] getTop() {return top;}
		public float[] getRight() {return right;}
		public float[] getBottom() {return bottom;}

		public int getCount () {return count;}

		/**
		 * Builds a new FocusRect from the slot each time; changing the returned object does not
		 * change the array.
		 */
		public FocusRect getAt(int index) {
			return new FocusRect(left[index], top[index], right[index], bottom[index]);
		}

		public void setAt(int index, FocusRect rect) {
			if (rect == null) {return;}
			left[index] = rect.getLeft();
			top[index] = rect.getTop();
			right[index] = rect.getRight();
			bottom[index] = rect.getBottom();
		}
	} //FocusRectArray

	/**
	 * Flattens FocusNodes into one int array per field plus a FocusRectArray for bounds; a node is
	 * rebuilt from one index across all of them.
	 */
	public static class FocusNodeArray extends FocusArray<FocusNode> {
		private FocusRectArray rect;
		private int[] context, north, south, east, west;
		private int count;

		@Override
		public boolean prepare(int count) {
			if (count <= 0) {return false;}

			rect = new FocusRectArray();
			if (!rect.prepare(count)) {return false;}
			context = new int[count];
			north = new int[count];
			south = new int[count];
			east = new int[count];
			west = new int[count];

			this.count = count;
			return true;
		}

		public FocusRectArray getRect() {return rect;}

		public int[] getContext() {return context;}

		public int[] getNorth() {return north;}
		public int[] getSouth() {return south;}
		public int[] getEast() {return east;}
		public int[] getWest() {return west;}

		public int[] getNeighborContexts(int index) {
			FocusNode.Neighbor[] neighbors = FocusNode.Neighbor.values();
			int[] contexts = new int[neighbors.length];

			for (int x = 0; x != neighbors.length; x++) {
				contexts[x] = getNeighborContext(index, neighbors[x]);
			}

			return contexts;
		}

		public int getNeighborContext(int index, FocusNode.Neighbor neighbor) {
			switch(neighbor) {
				case NORTH:
					return getNorth()[index];
				case SOUTH:
					return getSouth()[index];
				case EAST:
					return getEast()[index];
				case WEST:
					return getWest()[index];
				default:
					return FocusNode.INVALID_CONTEXT;
			}
		}

		@Override
		public int getCount() {return count;}
		@Override
		public FocusNode getAt(int index) {
			FocusNode node = new FocusNode(rect.getAt(index));
			node.setContext(context[index]);
			node.setNeighborContexts(getNeighborContexts(index));
			return node;
		}
		@Override
		public void setAt(int index, FocusNode element) {
			if (element == null) {return;}
			context[index] = element.getContext();
			rect.setAt(index, element.getRect());
			north[index] = element.getNeighborContext(FocusNode.Neighbor.NORTH);
			south[index] = element.getNeighborContext(FocusNode.Neighbor.SOUTH);
			east[index] = element.getNeighborContext(FocusNode.Neighbor.EAST);
			west[index] = element.getNeighborContext(FocusNode.Neighbor.WEST);
		}
	} //FocusNodeArray

	private ArrayList<FocusNode> nodes = new ArrayList<>();
	public List<FocusNode> getNodes() {
		return nodes;
	}

	/**
	 * Copies the current nodes into an input buffer and an output buffer and runs the native plan
	 * on them. It fails when there are no nodes, since prepare rejects a count of zero, or when a
	 * node's context is -1 or lower.
	 */
	public boolean doPlan(int lines) {
		if(nodes == null) {return false;}
		int count = nodes.size();
		FocusNodeArray in = new FocusNodeArray();
		FocusNodeArray out = new FocusNodeArray();

		if(!in.prepare(count)) {
			Log.e(TAG, "Failed to prepare input node array!");
			return false;
		}
		if(!out.prepare(count)) {
			Log.e(TAG, "Failed to prepare output node array!");
			return false;
		}

		FocusNode node;
		for(int x = 0; x != count; x++) {
			node = nodes.get(x);

			if (node.getContext() <= FocusNode.INVALID_CONTEXT) {
				Log.e(TAG, "Node " + x + " had invalid context!");
				return false;
			}

			// Both buffers start with the same values, so the output's neighbor arrays begin as
			// each node's current links and keep them wherever the native call leaves a slot
			// untouched.
			in.setAt(x, node);
			out.setAt(x, node);
		}

		return doPlan(in, out, lines);
	} //doPlan

	/**
	 * Passes the input buffer's edge arrays and the output buffer's neighbor arrays to the native
	 * routine; a negative return means failure and leaves the nodes list untouched.
	 */
	private boolean doPlan(FocusNodeArray in, FocusNodeArray out, int lines) {
		int inCount = in.getCount();
		float[] left = in.getRect().getLeft();
		float[] top = in.getRect().getTop();
		float[] right = in.getRect().getRight();
		float[] bottom = in.getRect().getBottom();

		int[] north = out.getNorth();
		int[] south = out.getSouth();
		int[] east = out.getEast();
		int[] west = out.getWest();

		int outCount = doPlan(inCount, left, top, right, bottom, north, south, east, west, lines);
		if(outCount < 0) {return false;}
		// Only the first outCount nodes are replaced; with an outCount of 3 on a list of 5, the
		// last two keep their old objects and links.
		for(int x = 0; x != outCount; x++) {
			// Replacement nodes carry the rect, the context and the four neighbor contexts, and
			// belong to this planner like the nodes they replace.
			nodes.set(x, out.getAt(x));
			nodes.get(x).setOwner(this);
		}

		return true;
	} //doPlan

	/**
	 * Receives arrays with count slots, one per node in list order, plus the lines value; doPlan
	 * reads the four neighbor arrays back into the nodes.
	 */
	private native int doPlan(int count,
							  float[] left, float[] top, float[] right, float[] bottom,
							  int[] north, int[] south, int[] east, int[] west,
							  int lines);
} //FocusNavPlanner
