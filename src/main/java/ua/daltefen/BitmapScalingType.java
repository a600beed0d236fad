/*
 * A two-value enum with no state; SCALE_AS_CARD has ordinal 0 and SCALE_AS_TASK has ordinal 1.
 */
package ua.daltefen;

/**
 * Contains enums for selecting one of two means of task scaling:
 * - either scale to fit the size of the cards
 * - or scale to fit the size of tasks
 */
public enum BitmapScalingType {
    SCALE_AS_CARD,
    SCALE_AS_TASK
}
