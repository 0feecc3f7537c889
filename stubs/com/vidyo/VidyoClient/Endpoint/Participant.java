// Stand-in for the Vidyo client SDK: a participant of the call, with no members.
package com.vidyo.VidyoClient.Endpoint;

public class Participant {
}
