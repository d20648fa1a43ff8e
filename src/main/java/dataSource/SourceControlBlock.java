package dataSource;

/**
 * Hold information (metadata) on the progress of the read and buffer filling.
 * <p>
 * When reading continous data source, you will start at some point and
 * then process the data in different ways.
 */
public class SourceControlBlock {
	
}
