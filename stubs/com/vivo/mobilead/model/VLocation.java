// Stand-in for the vivo ad SDK's location model (see README).
package com.vivo.mobilead.model;

public class VLocation {
}
