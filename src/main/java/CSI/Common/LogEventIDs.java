package CSI.Common;

/**
 * Each constant carries a fixed id from 1000 to 1004, returned by getId.
 */
public enum LogEventIDs {
    onfigurationError(1000), 	//a config error occurred.
    ServiceStart(1001), 	//service has started
    ServiceEnd(1002), 	//service has ended
    ServiceInfo(1003), 	//service needs to write info 
    ServiceException(1004); 	//service has received an exception which may or may not cause a shutdown
    
	private int id;
	
	public int getId() {
		return id;
	}

	private LogEventIDs(int id){
         this.id=id;
    }
}
