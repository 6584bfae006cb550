package com.nortaria.worklog.nortaria;

// A value paired with a long priority; higher priorities sort first.
public class PriorityItem <T> implements Comparable {
    private T value;
    private long priority;

    public PriorityItem(T value, long priority) {
        this.value = value;
        this.priority = priority;
    }

    // Orders by descending priority.
    public int comparePriority(PriorityItem other) {
        if (this.priority < other.priority) {
            return 1;
        } else if (this.priority > other.priority) {
            return -1;
        } else {
            return 0;
        }
    }

    public T getValue() {
        return this.value;
    }


    @Override
    public int compareTo(Object other) {
        // A non-PriorityItem argument throws ClassCastException. Equal priorities give 0, so their
        // relative order is left to the sort.
        return comparePriority((PriorityItem)other);
    } }
