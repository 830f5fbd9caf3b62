package com.obrovio.data.services.sgf;

import java.util.ArrayList;

/**
 * Lista de disparos de alarma que se envía al servicio de flotas; cada elemento se escribe como
 * AlarmLog.
 */
public class AlarmLogList extends ArrayList<AlarmLog> {

	private static final long serialVersionUID = 1L;

	public AlarmLogList() {
		super();
	}
}
