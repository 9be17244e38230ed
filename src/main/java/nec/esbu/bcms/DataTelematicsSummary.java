/*
 * Plain holder pairing a type code and its description with a numeric score and a count of
 * occurrences.
 */
package nec.esbu.bcms;

public class DataTelematicsSummary {

    public String type;
    public double score;
    public int occurence;
    public String typedesc;
}
