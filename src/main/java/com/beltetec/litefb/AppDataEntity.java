/*
 * Plain data holder for one lock record, filled and read only through its getters and setters,
 * with no checks; until they are set, id and typePass are 0 and patternPass and hint are null.
 */
package com.beltetec.litefb;

/**
 * One row of DatabaseHandler's lock table: the stored PIN, its type and its hint.
 */
public class AppDataEntity {

    private int id;
    private String patternPass;
    /**
     * LockTest stores 1 here for a PIN.
     */
    private int typePass;
    private String hint;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPatternPass() {
        return patternPass;
    }

    public void setPatternPass(String patternPass) {
        this.patternPass = patternPass;
    }

    public int getTypePass() {
        return typePass;
    }

    public void setTypePass(int typePass) {
        this.typePass = typePass;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
