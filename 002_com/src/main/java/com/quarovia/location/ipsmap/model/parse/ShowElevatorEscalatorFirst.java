/*
 * Plain holder for two flags, escalator and elevator, both false by default. The fields are public
 * and also reachable through the getters and setters.
 */
package com.quarovia.location.ipsmap.model.parse;

public class ShowElevatorEscalatorFirst {
	public boolean escalator;
	public boolean elevator;

	public boolean isEscalator() {
		return escalator;
	}

	public void setEscalator(boolean escalator) {
		this.escalator = escalator;
	}

	public boolean isElevator() {
		return elevator;
	}

	public void setElevator(boolean elevator) {
		this.elevator = elevator;
	}

}
