/*
 * A holder for the narrative dialog's text. Both buttons are created up front, so parsing can fill
 * them without null checks.
 */
package cn.m4399.operate.fv;

/**
 * What FVNarrativeDialog shows: a title and a narrative, both HTML, and the labels of its two
 * buttons.
 */
public class NarrativeInfo {
    public String title, content;
    public FVButton button = new FVButton();
    public FVButton secondButton = new FVButton();
}
