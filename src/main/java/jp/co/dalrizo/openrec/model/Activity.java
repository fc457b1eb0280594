package jp.co.dalrizo.openrec.model;

import java.io.Serializable;

/**
 * Data.datalist の1件 (all_video)
 */
public class Activity implements Serializable {
}
