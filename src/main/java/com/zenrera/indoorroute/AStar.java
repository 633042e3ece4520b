package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A* search over states of type T. Subclasses give the goal test, the step cost g, the estimate h
 * of the rest of the way and the successors of a state.
 */
public abstract class AStar<T> {

    protected abstract boolean isGoal(T state);

    protected abstract Double g(T from, T to);

    protected abstract Double h(T from, T to);

    protected abstract List<T> generateSuccessors(T state);

    private class Node implements Comparable<Node> {
        final T state;
        final Node parent;
        final double cost;
        final double estimate;

        Node(T state, Node parent, double cost, double estimate) {
            this.state = state;
            this.parent = parent;
            this.cost = cost;
            this.estimate = estimate;
        }

        @Override
        public int compareTo(Node o) {
            return Double.compare(cost + estimate, o.cost + o.estimate);
        }
    }

    /**
     * Returns the cheapest path from start to a goal state, both included, or null when no goal
     * can be reached.
     */
    public List<T> compute(T start) {
        PriorityQueue<Node> open = new PriorityQueue<>();
        HashMap<T, Double> bestCost = new HashMap<>();
        HashSet<T> closed = new HashSet<>();
        open.add(new Node(start, null, 0, h(start, start)));
        bestCost.put(start, 0.0);
        while (!open.isEmpty()) {
            Node node = open.poll();
            if (!closed.add(node.state))
                continue;
            if (isGoal(node.state)) {
                ArrayList<T> path = new ArrayList<>();
                for (Node n = node; n != null; n = n.parent)
                    path.add(n.state);
                Collections.reverse(path);
                return path;
            }
            for (T next : generateSuccessors(node.state)) {
                if (closed.contains(next))
                    continue;
                double cost = node.cost + g(node.state, next);
                Double known = bestCost.get(next);
                if (known != null && known <= cost)
                    continue;
                bestCost.put(next, cost);
                open.add(new Node(next, node, cost, h(node.state, next)));
            }
        }
        return null;
    }
}
