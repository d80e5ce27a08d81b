package modelobjects.framework.swing;

import java.awt.Component;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/** Adapts a JSpinner ViewComponent to the ViewAspect interface.
 */
public class JSpinnerViewAspectAdapter
  extends ViewAspectAdapter
  implements ChangeListener
            ,DocumentListener
            ,UndoableEditListener
{
  /** The view component implementing the viewAspect. */
  private JSpinner viewComponent;
  
  /** Flag indicating if UndoableTextEvents should be fired */
  private boolean fireUndoableTextEvents;
  
  /** Create view aspect adapter for specified JSpinner.
   */
  public JSpinnerViewAspectAdapter(ModelAspectId modelAspectId,
  		JSpinner viewComponent)
  {
    this(modelAspectId, viewComponent, false);    
  }/*JSpinnerViewAspectAdapter*/

  /** Create view aspect adapter for specified JSpinner.
   * @param modelAspectId ModelAspectId
   * @param viewComponent JSpinner
   * @param fireUndoableTextEvents boolean
   */
  public JSpinnerViewAspectAdapter(ModelAspectId modelAspectId,
  		JSpinner viewComponent, boolean fireUndoableTextEvents)
  {
    super(modelAspectId);
    viewComponent.setName(modelAspectId.toString());
    this.fireUndoableTextEvents = fireUndoableTextEvents;
    setViewComponent(viewComponent);    
  }/*JSpinnerViewAspectAdapter*/
  
  /** Create view aspect adapter for specified editRule and JSpinner.
   * @param modelAspectId ModelAspectId
   * @param viewComponent JSpinner
   * @param editRule EditRule
   * @param viewValueConverter ViewValueConverter
   */
  public JSpinnerViewAspectAdapter(ModelAspectId modelAspectId,
  		JSpinner viewComponent, EditRule editRule,
      ViewValueConverter viewValueConverter, ModelEditMediator modelEditMediator)
  {
    this(modelAspectId, viewComponent, editRule, viewValueConverter,
            modelEditMediator, false);
  }/*JSpinnerViewAspectAdapter*/

  /** Create view aspect adapter for specified editRule and JSpinner.
   * @param modelAspectId ModelAspectId
   * @param viewComponent JSpinner
   * @param editRule EditRule
   * @param viewValueConverter ViewValueConverter
   * @param fireUndoableTextEvents boolean
   */
  public JSpinnerViewAspectAdapter(ModelAspectId modelAspectId,
  		JSpinner viewComponent, EditRule editRule,
      ViewValueConverter viewValueConverter, ModelEditMediator modelEditMediator,
      boolean fireUndoableTextEvents)
  {
    super(modelAspectId, editRule, viewValueConverter, modelEditMediator);
    viewComponent.setName(modelAspectId.toString());
    this.fireUndoableTextEvents = fireUndoableTextEvents;
    setViewComponent(viewComponent);    
  }/*JSpinnerViewAspectAdapter*/
  
  //------------
  // Methods
  //------------  
  
  /** Store the spinner and listen to it and to its editor's text field.
   */
  private void setViewComponent(JSpinner viewComponent)
  {
    this.viewComponent = viewComponent;
    viewComponent.addChangeListener(this);

    // Requires the spinner's editor to be a JSpinner.DefaultEditor; any other editor fails this
    // cast.
    JTextField editor = ((JSpinner.DefaultEditor)viewComponent.getEditor()).getTextField();
    editor.setBorder(null);
    // Typing fires change events before the value is committed. A committed value change also
    // fires stateChanged, so one edit can produce several change events.
    editor.getDocument().addDocumentListener(this);
    
    if (fireUndoableTextEvents) {
      // Undo events are only collected when requested at construction; undoableEditHappened checks
      // the same flag.
      editor.getDocument().addUndoableEditListener(this);
    }/*if*/        
  }/*setViewComponent*/
  
  public Component getViewComponent()
  {
    return viewComponent;
  }/*getViewComponent*/

  public boolean isEditable()
  {
    return true;
  }/*isEditable*/
  
  public void setEditable(boolean editable)
  {
    // Ignored; the spinner is always editable.
  }/*setEditable*/

  /** Return the viewAspect-value, which must be compatible with the modelAspect-value.
   */
  public Object getViewAspectValue()
  {
    return viewComponent.getValue();
  }/*getViewAspectValue*/

  /** Return the String representing the viewAspect-value.
   */
  public String getViewAspectStringValue()
  {
    return viewComponent.getValue() != null
                ? viewComponent.getValue().toString()
                : null;
  }/*getViewAspectStringValue*/

  /** Set value of viewAspect which must be compatible with the modelAspect-value.
   * A null value is ignored.
   */
  protected void setViewAspectValue(Object viewAspectValue)
      throws IllegalArgumentException
  {
    // A null is never passed to the spinner; the current value stays.
    if (viewAspectValue != null) {
      viewComponent.setValue(viewAspectValue);
    }/*if*/
  }/*setViewAspectValue*/

  /** Set String representing viewAspect-value which must be compatible
   * with the modelAspect-value.
   */
  protected void setViewAspectStringValue(String viewStringValue)
      throws IllegalArgumentException
  {
    // The string goes straight to the spinner model, which may reject it with
    // IllegalArgumentException, for example a number model given a String.
    viewComponent.setValue(viewStringValue);
  }/*setViewAspectStringValue*/

  //------------
  // Event Handling
  //------------  
  public void stateChanged(ChangeEvent evt)
  {
      fireChangeEvent();
  }/*stateChanged*/
   
  public void changedUpdate(DocumentEvent event)
  {
    fireChangeEvent();
  }/*changedUpdate*/
  
  public void insertUpdate(DocumentEvent event)
  {
    fireChangeEvent();
  }/*insertUpdate*/
  
  public void removeUpdate(DocumentEvent event)
  {
    fireChangeEvent();
  }/*removeUpdate*/
  
  /** Called on UndoableTextEvent.
   * If the this view aspect adapter is set to fireUndoableTextEvents
   * The UndoableEditEvent is fired.
   * @param edit UndoableEditEvent
   */
  public void undoableEditHappened(UndoableEditEvent edit)
  {
    if (fireUndoableTextEvents) {
      fireUndoableEditEvent(edit.getEdit());
    }/*if*/
  }/*undoableEditHappened*/    
}/*JSpinnerViewAspectAdapter*/
