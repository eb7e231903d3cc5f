/*
 * Holds one chat message of a given type and URL, stamped at creation with the current millisecond
 * as its id and with the local hour, minute and second, which getFormatedTime pads to two digits
 * each, so 9, 5, 7 gives "09:05:07".
 */
package com.renlano;

import java.util.Calendar;

public class CMsgData {
	long id;
	int tipo;
	String url;
	int hora;
	int minuto;
	int segundo;
	int playstate;
	String codigoUnidad = "";

	CMsgData(int msgtipo, String msgurl, String codigoMNSG){
		Calendar cal = Calendar.getInstance();
		id = System.currentTimeMillis();
		tipo = msgtipo;
		url = msgurl;
		hora = cal.get(Calendar.HOUR_OF_DAY);
		minuto = cal.get(Calendar.MINUTE);
		segundo = cal.get(Calendar.SECOND);
		playstate = 0;
		codigoUnidad = codigoMNSG;
	}

	public String getFormatedTime() {
		String ret = "";
		if (hora < 10) {ret += "0";}
		ret += String.valueOf(hora);
		ret += ":";
		if (minuto < 10) {ret += "0";}
		ret += String.valueOf(minuto);
		ret += ":";

		if (segundo < 10) {ret += "0";}
		ret += String.valueOf(segundo);

		return ret;
	}
}
