/*
 * Holds what is known about one vehicle: its number and model strings, a deck count and the isDHB
 * flag, each read and written only through its own getter and setter pair.
 */
package nec.esbu.bcms;

public class DataBusCheckVehicleInfo {
    private String strVehicleNumber;
    private String strVehicleModel;
    /**
     * Starts at 0 until setNumberOfDeck runs; no range is enforced, so any int is stored as given.
     */
    private int numberOfDeck;
    /**
     * Starts false.
     */
    private boolean isDHB = false;

    public String getVehicleNumber() {
        return this.strVehicleNumber;
    }
    public void setVehicleNumber(String strVehicleNumber) {
        this.strVehicleNumber = strVehicleNumber;
    }

    public String getVehicleModel() {
        return this.strVehicleModel;
    }
    public void setVehicleModel(String strVehicleModel) {
        this.strVehicleModel = strVehicleModel;
    }

    public int getNumberOfDeck() {
        return this.numberOfDeck;
    }
    public void setNumberOfDeck(int numberOfDeck) {
        this.numberOfDeck = numberOfDeck;
    }

    public boolean getIsDHB() { return this.isDHB; }
    public void setIsDHB(boolean isDHB) { this.isDHB = isDHB; }
}
