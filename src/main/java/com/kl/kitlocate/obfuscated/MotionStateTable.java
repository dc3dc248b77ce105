/*
 * Computes the next motion state from two inputs, a location-derived state and a motion-derived
 * state, by looking it up in one of four fixed 3x3 tables. ACTIVE and SUSPECT_NOT_ACTIVE count as
 * active. Whether each input is active picks the table. The motion input is then mapped to a row
 * index and the location input to a column index. The tables are filled once in the private
 * constructor of a lazily created singleton and are only read afterwards, while the stored DRIVING
 * client state is read on every call.
 */
package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.interfaces.KLMotionDetection;

/**
 * Used when neither input is active. Rows by motion are NOT_ACTIVE 0, SUSPECT_ACTIVE 1, ACTIVE 2,
 * and columns by location follow the same order.
 */
public class MotionStateTable { private final KLMotionDetection.MotionState[][] defaultTable;
    /**
     * Used when only the location state is active. Rows by motion are NOT_ACTIVE 0, SUSPECT_ACTIVE
     * 1, ACTIVE 2; columns by location are NOT_ACTIVE 0, ACTIVE 1, SUSPECT_NOT_ACTIVE 2.
     */
    private final KLMotionDetection.MotionState[][] activeTable;
    /**
     * Used when only the motion state is active. Rows by motion are NOT_ACTIVE 0, ACTIVE 1,
     * SUSPECT_NOT_ACTIVE 2; columns by location are NOT_ACTIVE 0, SUSPECT_ACTIVE 1, ACTIVE 2.
     */
    private final KLMotionDetection.MotionState[][] notActiveTable;
    /**
     * Used when both inputs are active. Rows by motion and columns by location are each ordered
     * NOT_ACTIVE 0, ACTIVE 1, SUSPECT_NOT_ACTIVE 2.
     */
    private final KLMotionDetection.MotionState[][] suspectTable;
    private static MotionStateTable instance;
    /**
     * Set false in the constructor; the checks it guards in nextMotionState run only when it is
     * true.
     */
    private final boolean strict;

    /**
     * Creates the singleton lazily under the class lock, so concurrent first calls share one
     * instance.
     */
    public static synchronized MotionStateTable getInstance() {
        if(instance == null) {
            instance = new MotionStateTable();
        }

        return instance;
    }

    /**
     * The cell values are the whole behaviour of the state machine: changing a cell changes the
     * result for exactly one input pair. Each table's index order is the one its lookup branch in
     * nextMotionState uses, and that order differs between tables.
     */
    private MotionStateTable() {
        this.strict = false;
        this.defaultTable = new KLMotionDetection.MotionState[3][3];
        // e.g. both inputs NOT_ACTIVE give defaultTable[0][0] = NOT_ACTIVE; motion SUSPECT_ACTIVE
        // with location NOT_ACTIVE gives [1][0] = SUSPECT_ACTIVE.
        this.defaultTable[0][0] = KLMotionDetection.MotionState.NOT_ACTIVE;
        this.defaultTable[0][1] = KLMotionDetection.MotionState.SUSPECT_ACTIVE;
        this.defaultTable[0][2] = KLMotionDetection.MotionState.ACTIVE;
        this.defaultTable[1][0] = KLMotionDetection.MotionState.SUSPECT_ACTIVE;
        this.defaultTable[1][1] = KLMotionDetection.MotionState.SUSPECT_ACTIVE;
        this.defaultTable[1][2] = KLMotionDetection.MotionState.ACTIVE;
        this.defaultTable[2][0] = KLMotionDetection.MotionState.ACTIVE;
        this.defaultTable[2][1] = KLMotionDetection.MotionState.ACTIVE;
        this.defaultTable[2][2] = KLMotionDetection.MotionState.ACTIVE;
        this.activeTable = new KLMotionDetection.MotionState[3][3];
        // e.g. motion NOT_ACTIVE with location ACTIVE reads activeTable[0][1] = ACTIVE; motion
        // SUSPECT_ACTIVE with location SUSPECT_NOT_ACTIVE reads [1][2] = SUSPECT_NOT_ACTIVE.
        this.activeTable[0][0] = KLMotionDetection.MotionState.NOT_ACTIVE;
        this.activeTable[0][1] = KLMotionDetection.MotionState.ACTIVE;
        this.activeTable[0][2] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
        this.activeTable[1][0] = KLMotionDetection.MotionState.NOT_ACTIVE;
        this.activeTable[1][1] = KLMotionDetection.MotionState.ACTIVE;
        this.activeTable[1][2] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
        this.activeTable[2][0] = KLMotionDetection.MotionState.ACTIVE;
        this.activeTable[2][1] = KLMotionDetection.MotionState.ACTIVE;
        this.activeTable[2][2] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
        this.notActiveTable = new KLMotionDetection.MotionState[3][3];
        // e.g. motion ACTIVE with location NOT_ACTIVE reads notActiveTable[1][0] = ACTIVE; motion
        // SUSPECT_NOT_ACTIVE with location SUSPECT_ACTIVE reads [2][1] = SUSPECT_NOT_ACTIVE.
        this.notActiveTable[0][0] = KLMotionDetection.MotionState.NOT_ACTIVE;
        this.notActiveTable[0][1] = KLMotionDetection.MotionState.NOT_ACTIVE;
        this.notActiveTable[0][2] = KLMotionDetection.MotionState.ACTIVE;
        this.notActiveTable[1][0] = KLMotionDetection.MotionState.ACTIVE;
        this.notActiveTable[1][1] = KLMotionDetection.MotionState.ACTIVE;
        this.notActiveTable[1][2] = KLMotionDetection.MotionState.ACTIVE;
        this.notActiveTable[2][0] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
        this.notActiveTable[2][1] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
        this.notActiveTable[2][2] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
        this.suspectTable = new KLMotionDetection.MotionState[3][3];
        // e.g. both inputs ACTIVE read suspectTable[1][1] = ACTIVE; motion SUSPECT_NOT_ACTIVE with
        // location ACTIVE reads [2][1] = SUSPECT_NOT_ACTIVE.
        this.suspectTable[0][0] = KLMotionDetection.MotionState.NOT_ACTIVE;
        this.suspectTable[0][1] = KLMotionDetection.MotionState.ACTIVE;
        this.suspectTable[0][2] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
        this.suspectTable[1][0] = KLMotionDetection.MotionState.ACTIVE;
        this.suspectTable[1][1] = KLMotionDetection.MotionState.ACTIVE;
        this.suspectTable[1][2] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
        this.suspectTable[2][0] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
        this.suspectTable[2][1] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
        this.suspectTable[2][2] = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
    }

    /**
     * Throws IllegalStateException when an input that reaches an index mapping is none of the
     * three states that mapping accepts.
     */
    public KLMotionDetection.MotionState nextMotionState(StorageAccessor accessor, KLMotionDetection.MotionState locationState, KLMotionDetection.MotionState motionState) {
        // Enum.valueOf throws if the stored string is null or names no MotionState, so a missing
        // or bad stored value makes every call fail before any lookup.
        KLMotionDetection.MotionState lastClientState = KLMotionDetection.MotionState.valueOf(accessor.getStringPref(KLMotionDetection.MotionFeature.DRIVING.getLCLClientState()));
        KLMotionDetection.MotionState nextState;
        KLMotionDetection.MotionState[] validStates;
        boolean foundLocationState;
        boolean foundMotionState;
        int row;
        int column;
        // In this branch both inputs are ACTIVE or SUSPECT_NOT_ACTIVE, so the two index mappings
        // that follow always succeed.
        if(this.isActiveState(locationState)) {
            if(this.isActiveState(motionState)) {
                if(this.strict) {
                    if(lastClientState != KLMotionDetection.MotionState.ACTIVE && lastClientState != KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE) {
                        throw new IllegalStateException("last client state must be ACTIVE or SUSPECT_NOT_ACTIVE");
                    }

                    validStates = new KLMotionDetection.MotionState[]{KLMotionDetection.MotionState.ACTIVE, KLMotionDetection.MotionState.NOT_ACTIVE, KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE};
                    foundLocationState = false;
                    foundMotionState = false;

                    for(KLMotionDetection.MotionState state : validStates) {
                        if(locationState == state) {
                            foundLocationState = true;
                        }

                        if(motionState == state) {
                            foundMotionState = true;
                        }
                    }

                    if(!foundLocationState || !foundMotionState) {
                        throw new IllegalStateException("Location state or motion state not valid");
                    }
                }

                // These index orders belong to suspectTable only; the same states map to other
                // indexes in the other branches, so a mapping cannot be copied between branches
                // unchanged.
                if(motionState == KLMotionDetection.MotionState.NOT_ACTIVE) {
                    row = 0;
                } else if(motionState == KLMotionDetection.MotionState.ACTIVE) {
                    row = 1;
                } else {
                    if(motionState != KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE) {
                        throw new IllegalStateException("Illegal motionState: " + motionState.name());
                    }
                    row = 2;
                }

                if(locationState == KLMotionDetection.MotionState.NOT_ACTIVE) {
                    column = 0;
                } else if(locationState == KLMotionDetection.MotionState.ACTIVE) {
                    column = 1;
                } else {
                    if(locationState != KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE) {
                        throw new IllegalStateException("Illegal locationState: " + locationState.name());
                    }
                    column = 2;
                }

                nextState = this.suspectTable[row][column];
            } else {
                if(this.strict) {
                    if(lastClientState != KLMotionDetection.MotionState.ACTIVE && lastClientState != KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE) {
                        throw new IllegalStateException("last client state must be ACTIVE or SUSPECT_NOT_ACTIVE");
                    }

                    validStates = new KLMotionDetection.MotionState[]{KLMotionDetection.MotionState.ACTIVE, KLMotionDetection.MotionState.NOT_ACTIVE, KLMotionDetection.MotionState.SUSPECT_ACTIVE};
                    foundLocationState = false;

                    for(KLMotionDetection.MotionState state : validStates) {
                        if(locationState == state) {
                            foundLocationState = true;
                            break;
                        }
                    }

                    if(!foundLocationState) {
                        throw new IllegalStateException("Location state or motion state not valid");
                    }
                }

                // Only location is active here, and motion cannot be ACTIVE, so motion must be
                // NOT_ACTIVE or SUSPECT_ACTIVE; any other value ends in an exception.
                if(motionState == KLMotionDetection.MotionState.NOT_ACTIVE) {
                    row = 0;
                } else if(motionState == KLMotionDetection.MotionState.SUSPECT_ACTIVE) {
                    row = 1;
                } else {
                    if(motionState != KLMotionDetection.MotionState.ACTIVE) {
                        throw new IllegalStateException("Illegal motionState: " + motionState.name());
                    }
                    row = 2;
                }

                // Location is ACTIVE or SUSPECT_NOT_ACTIVE in this branch, so this mapping always
                // lands on column 1 or 2.
                if(locationState == KLMotionDetection.MotionState.NOT_ACTIVE) {
                    column = 0;
                } else if(locationState == KLMotionDetection.MotionState.ACTIVE) {
                    column = 1;
                } else {
                    if(locationState != KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE) {
                        throw new IllegalStateException("Illegal locationState: " + locationState.name());
                    }
                    column = 2;
                }

                nextState = this.activeTable[row][column];
            }
        } else if(this.isActiveState(motionState)) {
            if(this.strict) {
                if(lastClientState != KLMotionDetection.MotionState.ACTIVE && lastClientState != KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE) {
                    throw new IllegalStateException("last client state must be ACTIVE or SUSPECT_NOT_ACTIVE");
                }

                validStates = new KLMotionDetection.MotionState[]{KLMotionDetection.MotionState.ACTIVE, KLMotionDetection.MotionState.NOT_ACTIVE, KLMotionDetection.MotionState.SUSPECT_ACTIVE};
                foundMotionState = false;

                for(KLMotionDetection.MotionState state : validStates) {
                    if(motionState == state) {
                        foundMotionState = true;
                        break;
                    }
                }

                if(!foundMotionState) {
                    throw new IllegalStateException("Location state or motion state not valid");
                }
            }

            // Only motion is active here, so motion is ACTIVE or SUSPECT_NOT_ACTIVE and selects
            // row 1 or 2 of notActiveTable.
            if(motionState == KLMotionDetection.MotionState.NOT_ACTIVE) {
                row = 0;
            } else if(motionState == KLMotionDetection.MotionState.ACTIVE) {
                row = 1;
            } else {
                if(motionState != KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE) {
                    throw new IllegalStateException("Illegal motionState: " + motionState.name());
                }
                row = 2;
            }

            // Location is not active here, so NOT_ACTIVE and SUSPECT_ACTIVE map to columns 0 and
            // 1; any other value ends in an exception.
            if(locationState == KLMotionDetection.MotionState.NOT_ACTIVE) {
                column = 0;
            } else if(locationState == KLMotionDetection.MotionState.SUSPECT_ACTIVE) {
                column = 1;
            } else {
                if(locationState != KLMotionDetection.MotionState.ACTIVE) {
                    throw new IllegalStateException("Illegal locationState: " + locationState.name());
                }
                column = 2;
            }

            nextState = this.notActiveTable[row][column];
        } else {
            if(this.strict) {
                if(lastClientState != KLMotionDetection.MotionState.NOT_ACTIVE && lastClientState != KLMotionDetection.MotionState.SUSPECT_ACTIVE) {
                    throw new IllegalStateException("last client state must be ACTIVE or SUSPECT_NOT_ACTIVE");
                }

                validStates = new KLMotionDetection.MotionState[]{KLMotionDetection.MotionState.ACTIVE, KLMotionDetection.MotionState.NOT_ACTIVE, KLMotionDetection.MotionState.SUSPECT_ACTIVE};
                foundLocationState = false;
                foundMotionState = false;

                for(KLMotionDetection.MotionState state : validStates) {
                    if(locationState == state) {
                        foundLocationState = true;
                    }

                    if(motionState == state) {
                        foundMotionState = true;
                    }
                }

                if(!foundLocationState || !foundMotionState) {
                    throw new IllegalStateException("Location state or motion state not valid");
                }
            }

            // Neither input is active here: each must be NOT_ACTIVE or SUSPECT_ACTIVE to index
            // defaultTable, otherwise an exception is thrown.
            if(motionState == KLMotionDetection.MotionState.NOT_ACTIVE) {
                row = 0;
            } else if(motionState == KLMotionDetection.MotionState.SUSPECT_ACTIVE) {
                row = 1;
            } else {
                if(motionState != KLMotionDetection.MotionState.ACTIVE) {
                    throw new IllegalStateException("Illegal motionState: " + motionState.name());
                }
                row = 2;
            }

            if(locationState == KLMotionDetection.MotionState.NOT_ACTIVE) {
                column = 0;
            } else if(locationState == KLMotionDetection.MotionState.SUSPECT_ACTIVE) {
                column = 1;
            } else {
                if(locationState != KLMotionDetection.MotionState.ACTIVE) {
                    throw new IllegalStateException("Illegal locationState: " + locationState.name());
                }
                column = 2;
            }

            nextState = this.defaultTable[row][column];
        }

        return nextState;
    }

    /**
     * Only ACTIVE and SUSPECT_NOT_ACTIVE return true; SUSPECT_ACTIVE and null both count as not
     * active.
     */
    private boolean isActiveState(KLMotionDetection.MotionState motionState) {
        return motionState == KLMotionDetection.MotionState.ACTIVE || motionState == KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
    }
}
