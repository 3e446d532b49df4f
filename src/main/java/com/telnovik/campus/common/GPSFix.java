package com.telnovik.campus.common;

/**
 * Applies a per-city correction to a coordinate pair, using a fitted sine-series model for each of
 * four hard-coded bounding boxes. Outside every box the input comes back unchanged.
 */
public class GPSFix {

	public static double getLng(double lng, double lat) {
		double cr[] = null;
		// Longitude and latitude are passed in that order throughout. Swapping them lands outside
		// every box and skips the correction.
		switch (getCity(lng, lat)) {
		case -1:
			return lng;
		case 0: // 北京
			cr = new double[] { 0.00432564920313174, 0.0237879246916681,
					108.653493894823, 0.0901928503191805, 165.702763786424,
					-0.000606189190088689, 0.327436631174725,
					-0.000124518313482049, 1.00093320756159, 0.000159440182816266,
					1.99996966637405, 0.000156516881683878, 5.99968752330695,
					0.000126331645386362 };
			break;
		case 1: // 上海
			cr = new double[] { 0.00524128408820558, 0.0212960560142135,
					114.088085197281, 0.0980217868319279, 169.016671650301,
					-0.00123295888425648, 0.333436163432798, 0.000320483878274729,
					0.991999745032895, 0.00013670168336899, 2.00015178578179,
					0.000140494250097797, 5.9997784001442, 8.44766594617538E-05 };
			break;
		case 2: // 成都
			cr = new double[] { 0.00543075377725998, 0.0121049231066094,
					100.708979356813, 0.0993576269486148, 169.576107371934,
					0.00056956736936083, 0.340758786117925, 0.000462474558095645,
					1.01183572441908, 0.000220386185802465, 2.00128959582642,
					0.000136432535680774, 5.99982972339868, 4.33809523119322E-05 };
			break;
		case 3: // 武汉
			cr = new double[] { 0.00537047351390798, 0.0141404643241769,
					109.062890068046, 0.106391180522738, 173.587762573078,
					-0.00108037845202233, 0.333159977353326, -0.000220386522176539,
					0.999195457533208, 0.000148350696015142, 1.99954120921152,
					0.00013994069809771, 5.99970467731247, 8.59836310837721E-05 };
			break;
		}

		// The series is evaluated on the original lng and lat, and the caller must pass both
		// uncorrected. Feeding in the output of getLat would shift the result.
		return lng + cr[0] + cr[1]
				* (1 / (lng - cr[2]))
				* Math.sin(cr[3] * Math.PI * (lng - cr[4])) + cr[5]
				* Math.sin(cr[6] * Math.PI * lng) + cr[7]
				* Math.sin(cr[8] * Math.PI * lng) + cr[9]
				* Math.sin(cr[10] * Math.PI * lng) + cr[11]
				* Math.sin(cr[12] * Math.PI * lng) + cr[13] * (lat);
	}

	/**
	 * Companion to getLng. It uses the same box test but a different coefficient layout, so a
	 * city's arrays must never be mixed between the two methods.
	 */
	public static double getLat(double lng, double lat) {
		double cr[] = null;
		switch (getCity(lng, lat)) {
		case -1:
			return lat;
		case 0: // 北京
			cr = new double[] { 0.00268827234200342, 2.28605064136312E-05,
					0.000239947208120815, 1.99989896800043, 3.99978891693832,
					-2.95636375228977E-07, -2.62886855241167, 1.17634655473775,
					-278838.728966091, -61622234.4982944, 0.0544398922737701, 2048.64630518521, -0.000231057171907976,
					0.341090732423043 };
			break;
		case 1: // 上海
			cr = new double[] { 0.00458242587924162, 6.22449350517787E-07,
					0.000237688827357744, 1.99992118063867, 3.99982191008779,
					-4.53074720430529E-06, -2.66367427648881, 1.21514170319674,
					-161205.122738169, -23604085.6151304, 0.0543462386906175,
					2044.77457051037, 0.000303054647609359, 0.33447845186448 };
			break;
		case 2: // 成都
			cr = new double[] { 0.00532127624594136, -1.74947502023659E-05,
					0.00024161810353258, 2.00094529685613, 3.99993046236984,
					-6.66791659590428E-05, -1.41497335953561, 7.34531231412883,
					-150506.915057472, -23871897.9136851, 0.0543295844635482,
					2044.11501433984, 0.000150175974454432, 0.333608559044575 };
			break;
		case 3: // 武汉
			cr = new double[] { 0.00539093175355791, -8.74156965068851E-06,
					0.000240934382197365, 2.00000255180483, 3.99973024013472,
					-3.70063031288604E-06, -3.53574335320491, -0.549807108504045,
					-165808.987335, -24071686.7413053, 0.0543410125245026,
					2044.45511903368, -0.000152120582577996, 0.323566166108198 };
			break;
		}

		// A lat equal to cr[9] would divide by zero. cr[9] is far outside any box, so in practice
		// this term stays finite.
		return lat + cr[0] + cr[1] * lng + cr[2]
				* Math.cos(Math.PI * cr[3] * lng)
				* Math.sin(Math.PI * cr[4] * lng) + cr[5]
				* Math.sin(Math.PI * cr[6] * lng)
				* Math.cos(Math.PI * cr[7] * lng) + cr[8]
				* (1 / (lat - cr[9]))
				* Math.sin(Math.PI * cr[10] * (lat - cr[11])) 
				+ cr[12]
				* Math.cos(Math.PI * cr[13] * (3 + lat))
				* Math.sin(2 * Math.PI * cr[13] * (3 + lat));
	}

	/**
	 * The boxes are tested in order and the first match wins. Bounds are inclusive, so a point
	 * exactly on an edge still counts as inside.
	 */
	public static int getCity(double lng, double lat) {
		if (lng>=115.9&&lng<=117.2&&lat>=39.3&&lat<=40.5) return 0;
		if (lng>=121.0&&lng<=122.1&&lat>=30.7&&lat<=31.6) return 1;
		if (lng>=103.8&&lng<=104.3&&lat>=30.4&&lat<=30.9) return 2;
		if (lng>=113.9&&lng<=114.6&&lat>=30.2&&lat<=30.9) return 3;
		return -1;
	}
}
