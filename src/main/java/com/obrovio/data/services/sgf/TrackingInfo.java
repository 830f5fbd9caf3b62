package com.obrovio.data.services.sgf;

/**
 * Vehículo y estado elegidos en el dispositivo para el seguimiento. Se guarda en la base de datos
 * interna. Un UID de 0 o menos indica que no hay vehículo, y un estado de 0 o menos (-1) el
 * estado automático.
 */
public class TrackingInfo {

	long mVehicleUID;
	String mVehicleRegistration;
	int mVehicleStateId;
	String mVehicleStateName;

	public TrackingInfo() {

	}

	public long getVehicleUID() {
		return mVehicleUID;
	}

	public void setVehicleUID(long pVehicleUID) {
		mVehicleUID = pVehicleUID;
	}

	public String getVehicleRegistration() {
		return mVehicleRegistration;
	}

	public void setVehicleRegistration(String pVehicleRegistration) {
		mVehicleRegistration = pVehicleRegistration;
	}

	public int getVehicleStateId() {
		return mVehicleStateId;
	}

	public void setVehicleStateId(int pVehicleStateId) {
		mVehicleStateId = pVehicleStateId;
	}

	public String getVehicleStateName() {
		return mVehicleStateName;
	}

	public void setVehicleStateName(String pVehicleStateName) {
		mVehicleStateName = pVehicleStateName;
	}
}
